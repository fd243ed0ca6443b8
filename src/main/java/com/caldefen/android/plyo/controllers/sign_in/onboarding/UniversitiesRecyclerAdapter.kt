/*
 * Binds a list of universities to onboarding rows, each showing a banner image with the university
 * name, and lets the student pick one. When the list is empty and no university fetch is pending,
 * a single request row that opens RequestUniversityActivity is shown instead. Tapping a university
 * row sends that choice for the locally stored student. Only a successful response moves on to
 * OnboardingCompletionActivity and records the onboarding stage; a failure or error status shows
 * an alert. Row margins are set per position at bind time, so the first and last cards get extra
 * space.
 */
package com.caldefen.android.plyo.controllers.sign_in.onboarding

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import com.caldefen.android.plyo.PlyoActivity
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.inflate
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.University
import com.caldefen.android.plyo.networking.student_networking.Student_University_Networking
import com.squareup.picasso.Picasso

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UniversitiesRecyclerAdapter(private val universities: ArrayList<University>):
    RecyclerView.Adapter<UniversitiesRecyclerAdapter.AddUniversityViewHolder>() {

    /**
     * The view type for university rows. getItemViewType returns it for every position unless the
     * request-row case applies.
     */
    var ADD_UNIVERSITY = 0
        private set
    /**
     * The view type for the single request row shown when nothing matches and no fetch is pending.
     */
    val REQUEST_UNIVERSITY = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddUniversityViewHolder {

        if (viewType == REQUEST_UNIVERSITY) {
            val view = parent.inflate(R.layout.university_request_recyclerview_item_row, false)
            return RequestUniversityViewHolder(view)
        }

        val view = parent.inflate(R.layout.university_recyclerview_item_row, false)
        return UniversityViewHolder(view)
    }

    override fun getItemCount(): Int {

        // While the fetch is pending, an empty list gives zero rows. Once it is done, at least one
        // row is reported: 0 universities gives 1, which getItemViewType turns into the request
        // row, and 3 universities give 3.
        return if (University.isSendingGetUniversitiesRequest) {
            universities.count()
        } else {
            Math.max(1, universities.count())
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Every position shares one type, because the request case arises only with an empty list,
        // which then has exactly one row.
        if (universities.count() == 0 && !University.isSendingGetUniversitiesRequest) {
            return REQUEST_UNIVERSITY
        }
        return ADD_UNIVERSITY
    }

    override fun onBindViewHolder(holder: AddUniversityViewHolder, position: Int) {
        // This covers the request row, which has no university to bind; otherwise
        // universities[position] would be out of range at position 0.
        if (universities.count() == 0) {
            return
        }
        if (holder is UniversityViewHolder) {
            val university = universities[position]
            holder.bindUniversity(university)
            // Margins are applied again on every bind because a recycled holder keeps the
            // constraints of its previous position.
            setImageConstraints(holder, position)
        }
    }

    /**
     * A base holder that registers itself as the row view's click listener. Subclasses override
     * bindUniversity and onClick, which do nothing here.
     */
    open class AddUniversityViewHolder(v: View) : RecyclerView.ViewHolder(v),
        View.OnClickListener {

        var view: View

        init {
            view = v
            view.setOnClickListener(this)
        }

        open fun bindUniversity(university: University) {
        }

        override fun onClick(v: View) {
        }
    }

    class UniversityViewHolder(v: View) : AddUniversityViewHolder(v) {
        /**
         * Set in bindUniversity. onClick sends nothing until a row has been bound.
         */
        private var university: University? = null

        override fun bindUniversity(university: University) {
            this.university = university

            view.findViewById<TextView>(R.id.name_textview).text = university.name
            // The gradients and the name stay hidden until the banner loads. Each bind hides them
            // again, so a recycled row does not show them over a new image that has not loaded
            // yet.
            view.findViewById<View>(R.id.gradient_1_view).visibility = View.GONE
            view.findViewById<View>(R.id.gradient_2_view).visibility = View.GONE
            view.findViewById<TextView>(R.id.name_textview).visibility = View.GONE

            var picture_load_callback = object: com.squareup.picasso.Callback {
                override fun onSuccess() {
                    view.findViewById<View>(R.id.gradient_1_view).visibility = View.VISIBLE
                    view.findViewById<View>(R.id.gradient_2_view).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.name_textview).visibility = View.VISIBLE
                }

                // When the image fails to load, the name and gradients stay hidden.
                override fun onError(ex: java.lang.Exception) {
                }
            }

            var s3_string = "https://banners-cdn.example/university-banners/" + university.banner_image_key
                Picasso.get()
                    .load(s3_string)
                    .into(
                        view.findViewById<ImageView>(R.id.university_imageview),
                        picture_load_callback
                    )

            val constraint_layout = view.findViewById<ConstraintLayout>(R.id.card_constraintLayout)
            // Clips the card's content, including the banner, to the card's outline shape.
            constraint_layout.setClipToOutline(true)
        }

        override fun onClick(v: View) {
            university?.let {
                // Nothing is sent when no student is stored locally.
                Student.getStudentFromRealm()?.let {

                    var callback = object : Callback<Student> {
                        override fun onFailure(call: Call<Student>, t: Throwable) {
                            (view.context as? PlyoActivity)?.showAlertDialog(
                                "Whoops!",
                                "Failed to update university."
                            )
                            // The shared request flag in Student_University_Networking is cleared
                            // on failure and on every response, so it does not stay set after the
                            // call ends.
                            Student_University_Networking.sending_update_university_request = false
                        }

                        override fun onResponse(
                            call: Call<Student>,
                            response: Response<Student>
                        ) {
                            Student_University_Networking.sending_update_university_request = false
                            // An error status means the university was not saved.
                            if (!response.isSuccessful) {
                                (view.context as? PlyoActivity)?.showAlertDialog(
                                    "Whoops!",
                                    "Failed to update university."
                                )
                                return
                            }

                            // Navigation and the onboarding stage update happen only after a
                            // successful response, so a rejected choice leaves the student on this
                            // screen.
                            val intent =
                                Intent(view.context, OnboardingCompletionActivity::class.java)
                            view.context.startActivity(intent)
                            (view.context as? PlyoActivity)?.overridePendingTransition(
                                R.anim.slide_in_right,
                                R.anim.slide_out_left
                            );

                            Student.getStudentFromRealm()
                                ?.updateStudentOnboardingStage("select activity level")

                        }
                    }
                    // Here `it` is the stored student, whose plyo_uid addresses the request; the
                    // university id comes from the bound row.
                    Student_University_Networking(it.plyo_uid).updateUniversity(
                        this.university!!.id,
                        callback
                    )
                }
            }
        }

        fun setUpConstraints(margin_top: Int, margin_bottom: Int) {

            // Margins arrive in dp and are scaled by screen density and then truncated: 4 at
            // density 2.625 gives 10.5, which becomes 10 px.
            val marginTop: Int = (margin_top * view.context.resources.displayMetrics.density).toInt()
            val marginBottom: Int = (margin_bottom * view.context.resources.displayMetrics.density).toInt()

            val set = ConstraintSet()
            val rootView = view.findViewById<ConstraintLayout>(R.id.university_constraintLayout)
            val contentView = view.findViewById<ConstraintLayout>(R.id.card_constraintLayout)
            // Cloning the current constraints first keeps the rest of the layout, and only the
            // card's top and bottom links are replaced.
            set.clone(rootView)
            set.connect(contentView.id, ConstraintSet.TOP, rootView.id, ConstraintSet.TOP, marginTop)
            set.connect(contentView.id, ConstraintSet.BOTTOM, rootView.id, ConstraintSet.BOTTOM, marginBottom)
            set.applyTo(rootView)
        }
    }

    class RequestUniversityViewHolder(v: View) : AddUniversityViewHolder(v) {

        /**
         * Opens RequestUniversityActivity with the same slide transition used by the other
         * onboarding steps.
         */
        override fun onClick(v: View) {
            val intent = Intent(view.context, RequestUniversityActivity::class.java)
            view.context.startActivity(intent)
            (view.context as? PlyoActivity)?.overridePendingTransition(
                R.anim.slide_in_right,
                R.anim.slide_out_left
            );
        }
    }

    private fun setImageConstraints(holder: UniversityViewHolder, position_index:Int) {
        // The first row gets 8 dp above it and the last row 8 dp below it, with 4 dp elsewhere. A
        // lone row at position 0 gets 8 dp on both sides.
        val marginTop = if (position_index == 0) 8 else 4
        val marginBottom = if (position_index == universities.count()-1) 8 else 4
        holder.setUpConstraints(marginTop, marginBottom)
    }
}
