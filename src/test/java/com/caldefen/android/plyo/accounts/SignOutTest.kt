/*
 * Signs a seeded student in, then writes a past session and a promo code into Realm so there is
 * more than the student to clear. It then goes Home, opens the menu and taps its Sign Out row.
 * Welcome must open as a fresh task, the Student, Session, PromoCode and RealmLocation tables must
 * all be empty, and a new launch must route to Welcome rather than Home.
 */
package com.caldefen.android.plyo.accounts

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldefen.android.plyo.ApiServer
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.sign_in.SignInActivity
import com.caldefen.android.plyo.controllers.sign_in.WelcomeActivity
import com.caldefen.android.plyo.field
import com.caldefen.android.plyo.models.realm.PromoCode
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.type
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SignOutTest {
    @get:Rule val api = ApiServer()

    @Test
    fun signOutClearsStoredDataAndOpensWelcome() {
        api.server.addStudent("ann@school.edu", "secret1", "Ann", "Lee", university_id = 1)
        val sign_in = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        sign_in.field(R.id.email_editText_fragment).setText("ann@school.edu")
        sign_in.field(R.id.password_editText_fragment).type("secret1")
        val home = sign_in.next().open()
        val realm = Realm.getDefaultInstance()
        // currentSession = false makes this a past session, which must be cleared along with the
        // current data.
        Session.session_model.addSession(realm, Session(id = 3, startDatetime = Date(), currentSession = false))
        // copyToRealmOrUpdate is a Realm write and must run between begin and commit.
        realm.beginTransaction()
        realm.copyToRealmOrUpdate(PromoCode(reward_id = 4, code = "AB12", date_modified = Date()))
        realm.commitTransaction()

        home.findViewById<View>(R.id.left_menu_imageView)!!.performClick()
        val menu = home.next().open()
        val rows = menu.findViewById<RecyclerView>(R.id.recyclerView)!!
        // The RecyclerView is measured and laid out by hand in a 1080x4000 box so its rows exist
        // as children; without this, childCount stays 0.
        rows.measure(0, 0)
        rows.layout(0, 0, 1080, 4000)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.menu_item_title_textview)!!.text == "Sign Out" }.performClick()

        val welcome = menu.next()
        assertScreen(WelcomeActivity::class.java, welcome)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, welcome.flags)
        // Each of the four tables must report zero rows, read through the same Realm instance that
        // wrote the session and promo code.
        assertEquals(listOf(0, 0, 0, 0), listOf(Student::class.java, Session::class.java, PromoCode::class.java,
            RealmLocation::class.java).map { realm.where(it).findAll().size })
        // A relaunch with nothing stored must go to Welcome, not Home.
        assertScreen(WelcomeActivity::class.java, launch().next())
    }
}
