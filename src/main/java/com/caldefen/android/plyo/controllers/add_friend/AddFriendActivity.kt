/*
 * Lets the signed-in student link a friend to their current session by email, either typed into
 * the embedded underlined text field or picked from a list of stored friends. onCreate fills the
 * header from the stored Student and builds the list from Friend.friends(). When that list is
 * non-empty, it is filtered again against the local Realm on every keystroke. Pressing Done in the
 * field and tapping a list row both lead to attemptAddFriend, which posts a request and, on a
 * match, stores the friend id on the session, saves the friend locally, reloads the home screen
 * and closes. The attempting_to_add_friend flag is shared by both entry points so only one request
 * is pending at a time.
 */
package com.caldefen.android.plyo.controllers.add_friend

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.fragments.UnderlinedEditTextFragment
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity
import com.caldefen.android.plyo.models.realm.Friend
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.networking.Session_Networking
import com.caldefen.android.plyo.networking.student_networking.Student_Networking
import io.realm.Realm
import io.realm.RealmResults
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddFriendActivity : MenuInterfaceActivity(), UnderlinedEditTextFragment.UnderlinedEditTextInterface{

    /**
     * Set just before a request is sent and cleared when its callback finishes, so Done presses or
     * row taps made while a request is pending are ignored.
     */
    var attempting_to_add_friend = false
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var adapter: RecentlyAddedRecyclerAdapter

    /**
     * Backing list handed to each RecentlyAddedRecyclerAdapter; it is cleared and refilled in
     * place, and a new adapter is built around it whenever its contents change.
     */
    var recent_friends: ArrayList<Friend> = ArrayList<Friend>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_friend)

        // The screen needs a stored Student; the !! makes onCreate throw if none is saved.
        val student: Student = Student.getStudentFromRealm()!!

        val name_textView: TextView = findViewById<View>(R.id.name_textView) as TextView
        name_textView.text = student.name

        val email_textView: TextView = findViewById<View>(R.id.email_textView) as TextView
        email_textView.text = student.email

        // The email field lives inside the UnderlinedEditTextFragment declared in the layout, so
        // it is reached through the fragment's view; the same lookup is repeated below wherever
        // the field is needed.
        val underlined_editText_fragment: Fragment = supportFragmentManager.findFragmentById(R.id.friend_email_editText_fragment)!!
        val underlined_editText: EditText = underlined_editText_fragment.view?.findViewById<View>(R.id.underlined_editText) as EditText
        underlined_editText.hint = "Enter friend's email"


        // Seeds the list from Friend.friends(); with nothing returned, the heading and list are
        // hidden and no text filtering is attached.
        recent_friends.addAll(Friend.friends())
        if (recent_friends.isEmpty()) {
            findViewById<TextView>(R.id.recently_added_textView).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recently_added_recyclerView).visibility = View.GONE
        } else {
            linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            findViewById<RecyclerView>(R.id.recently_added_recyclerView).layoutManager = linearLayoutManager
            adapter = RecentlyAddedRecyclerAdapter(recent_friends)
            findViewById<RecyclerView>(R.id.recently_added_recyclerView).adapter = adapter

            val underlined_editText_fragment: Fragment = supportFragmentManager.findFragmentById(R.id.friend_email_editText_fragment)!!
            val underlined_editText: EditText = underlined_editText_fragment.view?.findViewById<View>(R.id.underlined_editText) as EditText
            // Live filtering is wired up only in this branch, so a student who starts with no
            // saved friends gets no suggestions while typing.
            underlined_editText.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Clearing the field restores the full list from Friend.friends().
                    if (s == null || s.isEmpty()) {
                        recent_friends.clear()
                        recent_friends.addAll(Friend.friends())
                        adapter = RecentlyAddedRecyclerAdapter(recent_friends)
                        findViewById<RecyclerView>(R.id.recently_added_recyclerView).adapter = adapter
                    } else {
                        val realm = Realm.getDefaultInstance()
                        val friends: RealmResults<Friend> = Friend.friend_model.getFriendsMatchingText(realm, s.toString())
                        // A different match count always swaps the list, e.g. 3 rows listed and 1
                        // match shows just that 1.
                        if (friends.size != recent_friends.size) {
                            recent_friends.clear()
                            recent_friends.addAll(friends)
                            adapter = RecentlyAddedRecyclerAdapter(recent_friends)
                            findViewById<RecyclerView>(R.id.recently_added_recyclerView).adapter = adapter
                        } else {
                            // Same count: refresh only if some match is not already listed
                            for (friend in friends) {
                                // With listed ids 1,2 and matches 1,3, id 3 is missing and
                                // triggers one rebuild showing 1,3; after that, recent_friends
                                // equals the matches, so later iterations find every id and do not
                                // rebuild again.
                                if (recent_friends.find { it.id == friend.id } == null) {
                                    recent_friends.clear()
                                    recent_friends.addAll(friends)
                                    adapter = RecentlyAddedRecyclerAdapter(recent_friends)
                                    findViewById<RecyclerView>(R.id.recently_added_recyclerView).adapter = adapter
                                }
                            }
                        }

                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun afterTextChanged(s: Editable?) {

                }
            })
        }

        val underlined_editText_fragment2: Fragment = supportFragmentManager.findFragmentById(R.id.friend_email_editText_fragment)!!
        val underlined_editText2: EditText = underlined_editText_fragment2.view?.findViewById<View>(R.id.underlined_editText) as EditText
        // Makes the soft keyboard show a Done key, which the listener below treats as the submit
        // action.
        underlined_editText2.imeOptions = EditorInfo.IME_ACTION_DONE

        val underlined_editText_fragment3: Fragment = supportFragmentManager.findFragmentById(R.id.friend_email_editText_fragment)!!
        val underlined_editText3: EditText = underlined_editText_fragment3.view?.findViewById<View>(R.id.underlined_editText) as EditText
        underlined_editText3.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val underlined_editText_fragment: Fragment = supportFragmentManager.findFragmentById(R.id.friend_email_editText_fragment)!!
                    val underlined_editText: EditText = underlined_editText_fragment.view?.findViewById<View>(R.id.underlined_editText) as EditText

                    // An empty field consumes the Done press without sending anything.
                    if (underlined_editText.text == null || underlined_editText.text.isEmpty())
                        return true

                    // The typed text is sent as the friend's email; attemptAddFriend itself drops
                    // the call if a request is pending or there is no session.
                    underlined_editText_fragment.view?.let {
                        val underlined_editText = it.findViewById<View>(R.id.underlined_editText) as EditText
                        attemptAddFriend(underlined_editText.text.toString())
                    }
                }
                // Returning false leaves the action to the system's default handling, both after a
                // send and for other action ids.
                return false
            }
        })
    }

    override fun onStart() {
        super.onStart()

        // With nothing to pick from the list, focus goes straight to the email field and the
        // keyboard is asked to open.
        if (recent_friends.isEmpty()) {
            val email_string_view_fragment = supportFragmentManager.findFragmentById(R.id.friend_email_editText_fragment)!!
            val front_underlined_editText: EditText = email_string_view_fragment.view?.findViewById<View>(R.id.underlined_editText) as EditText
            front_underlined_editText.requestFocus()
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }

    }

    override fun getMenuTitle(): String {
        return "Add Friend"
    }

    /**
     * Only the email fragment gets a placeholder; it is recognised by comparing its id with the id
     * of the fragment found in the layout.
     */
    override fun getPlaceholder(fragment: UnderlinedEditTextFragment): String {
        return if (fragment.id == supportFragmentManager.findFragmentById(R.id.friend_email_editText_fragment)!!.id) {
            "Enter friend's email"
        } else ""
    }

    override fun getValidationType(fragment: UnderlinedEditTextFragment): String {
        return ""
    }

    override fun isPassword(fragment: UnderlinedEditTextFragment): Boolean {
        return false
    }

    override fun getPassword(): String? {
        return null
    }

    /**
     * Sends friend_email, the student's plyo_uid and the current session id through
     * makeGroupSession; the outcome arrives asynchronously in the callback built below.
     */
    fun attemptAddFriend(friend_email: String) {

        // A pending request or no active session makes this a no-op.
        if (attempting_to_add_friend || !Session.inSession())
            return

        attempting_to_add_friend = true
        // Incremented before sending; the review check further down only runs while this counter
        // is at most 1, so a second counted attempt turns it off.
        Student.add_friend_attempts += 1

        val callback = object : Callback<Friend?> {

            override fun onResponse(call: Call<Friend?>, response: Response<Friend?>) {
                if (response.isSuccessful) {
                    // A successful response whose friend id is 0 is treated as no match at the gym
                    // rather than as a friend to save.
                    if (response.body()!!.id == 0) {
                        showAlertDialog("Add Friend", "Unable to add $friend_email to your workout. Are you sure they’re at the gym?")
                    } else {
                        val friend: Friend = response.body()!!

                        val realm = Realm.getDefaultInstance()
                        // If the student record is gone, the Realm is closed and the flag reset
                        // before returning, because this return skips the reset at the end of
                        // onResponse.
                        val student = Student.getStudentFromRealm() ?: run { realm.close(); attempting_to_add_friend = false; return }
                        val session = Session.currentSession()

                        // The session is linked to the friend, then the friend is inserted only
                        // if no record with that id exists. addFriend opens its own transaction,
                        // so it runs after this one commits. Adding the same friend again
                        // therefore never duplicates the record.
                        realm.beginTransaction()
                        session?.friend_id = friend.id
                        realm.commitTransaction()
                        if (Friend.friend_model.getFriend(realm, friend.id) == null)
                            Friend.friend_model.addFriend(realm, friend)
                        realm.close()

                        // Leaving the screen is posted to the UI thread: the home activity is
                        // reloaded, this one finishes, and the slide animation replaces the
                        // default transition.
                        runOnUiThread {
                            CaldeFen.mCaldeFen.reloadHomeActivity()
                            finish()
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                        }
                        // The review lookup runs only on the first counted attempt, for a student
                        // who has not completed a review and who passes both
                        // isDaysSinceDateCreated(21) and
                        // isDaysSinceDateLastPromptedForReview(180).
                        if (Student.add_friend_attempts <=1 &&
                                !student.has_completed_review &&
                                student.isDaysSinceDateCreated(21) &&
                                student.isDaysSinceDateLastPromptedForReview(180)) {
                            Student_Networking(student.plyo_uid).retrieveStudentHasGroupSessionsForReview(student.id, student.plyo_uid)
                        }
                    }
                } else if (response.code() == 404) {
                    // HTTP 404 means no account with that email; 400 means the server found no
                    // current session for the student.
                    showAlertDialog("Add Friend", "Could not find anyone with the email: $friend_email")
                } else if (response.code() == 400) {
                    showAlertDialog("Add Friend", "Could not find your current session. If you are in a session try closing and reopening Plyo.")

                } else {
                    showAlertDialog("Error", "Failed to add friend.")
                }
                // Reached by every branch of onResponse except the missing-student return above,
                // which resets the flag itself.
                attempting_to_add_friend = false
            }

            // A network or parsing failure is logged with the throwable and shown as a generic
            // error, and the flag is cleared so the student can retry.
            override fun onFailure(call: Call<Friend?>, t: Throwable) {
                Log.e("Add Friend", "Problem calling Plyo API", t)
                showAlertDialog("Error", "Failed to add friend.")
                attempting_to_add_friend = false
            }
        }

        val student = Student.getStudentFromRealm()
        // The session id is read with !!, relying on the inSession() check at the top of this
        // method.
        if (student != null) Session_Networking(student.plyo_uid).makeGroupSession(callback, student.plyo_uid, Session.currentSession()!!.id, friend_email)
    }

}
