/*
 * Shows the help menu as a vertical list of four labelled rows, with row clicks handled by
 * HelpAndFeedbackRecyclerAdapter. It also sets the stored student's name and email as an anonymous
 * Zendesk identity. This happens before the user can open the screens that create Zendesk
 * requests.
 */
package com.caldefen.android.plyo.menu.feedback

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity
import com.caldefen.android.plyo.models.realm.Student
import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk

class HelpAndFeedbackActivity : MenuInterfaceActivity() {

    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var adapter: HelpAndFeedbackRecyclerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_and_feedback)

        linearLayoutManager = LinearLayoutManager(this,RecyclerView.VERTICAL,false)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager

        // Each label must exactly match a branch in HelpAndFeedbackViewHolder.onClick. A renamed
        // label would show a row that opens nothing.
        val labels = arrayListOf("Report a Bug","Give us Feedback", "FAQ", "Privacy Policy")
        adapter = HelpAndFeedbackRecyclerAdapter(labels)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // The !! throws if no student is stored in Realm.
        val student = Student.getStudentFromRealm()!!
        val identity = AnonymousIdentity.Builder()
                .withNameIdentifier(student.name)
                .withEmailIdentifier(student.email)
                .build()
        Zendesk.INSTANCE.setIdentity(identity)
    }

    override fun onResume() {
        super.onResume()
        // Rebinding every row when the user returns resets the grey background left by a click
        // back to white.
        adapter.notifyDataSetChanged()
    }

    override fun getMenuTitle(): String {
        return "Help and Feedback"
    }

}
