// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase Instance ID). The served client
// needs Google Play services and Google's servers, not reachable here; see FirebaseInstanceId.kt.
package com.google.firebase.iid

class InstanceIdResult internal constructor(val token: String)
