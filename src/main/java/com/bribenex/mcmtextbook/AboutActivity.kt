/*
 * Shows an About screen made of a toolbar and one frame, and swaps fragments into that frame. The
 * activity installs the root list fragment. Each row in that list either opens a URL through
 * LinkHelper, pushes an in-app screen onto the back stack, or shows a bundled HTML asset. The
 * developer screen shows version text and, after ten taps, flips the debug flag and clears local
 * data. The subscription screen reads the plan, expiry and account action from ContentAccessUtils
 * and re-pushes itself after logout, and a successful login starts a subscription refresh and
 * closes the activity.
 */
package com.bribenex.mcmtextbook

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bribenex.mcmtextbook.paid.ContentAccessUtils
import com.bribenex.mcmtextbook.paid.LoginActivity
import com.bribenex.mcmtextbook.paid.PaidDialog
import com.bribenex.mcmtextbook.paid.SubscrInfoWorker
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import java.util.Locale
import pl.mp.library.appbase.auth.AuthenticatorActivity
import pl.mp.library.appbase.billing.BillingProvider
import pl.mp.library.appbase.custom.LinkHelper
import pl.mp.library.appbase.kotlin.AppData
import pl.mp.library.appbase.legacy.LegacyServerInfo
import pl.mp.library.book.data.BookPref
import pl.mp.library.book.data.BookPropertyDialog
import pl.mp.mcmaster.R
import pl.mp.mcmaster.databinding.FragmentAboutBinding
import unnamed.AppFlavour

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // activity_frame must supply both the toolbar and frame_fragment, because every fragment
        // transaction in this class targets that frame.
        setContentView(R.layout.activity_frame)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // replace() rather than add() keeps a single About fragment in the frame; sub-screens are
        // pushed onto the back stack over it. A recreated activity keeps its restored screens.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(R.id.frame_fragment, AboutFragment()).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts as back, so it pops a sub-screen off the back stack before
        // it leaves the activity; the return value still comes from the superclass.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    class AboutFragment : Fragment() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {
            val binding = FragmentAboutBinding.inflate(inflater)
            return binding.root
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            view.findViewById<TextView>(R.id.read_more).apply {
                // read_more opens the link_about string through the same handler that the positive
                // list rows use.
                setOnClickListener { LinkHelper.handleDefault(requireContext(), getString(R.string.link_about)) }
            }

            // Positive links are string resources with URLs, negative ones are in-app screens
            val options = ArrayList<Option>()
            // Flavour-specific links are added first, so the fixed entries below follow them in
            // the order written.
            options.addAll(AppFlavour.aboutLinks)
            options.add(Option("Supporters", R.string.link_supporters))
            options.add(Option("GRADE System", R.string.link_grade_system))
            options.add(Option("Disclaimer", R.string.link_disclaimer))
            options.add(Option("Terms of Use", TERMS))
            options.add(Option("Privacy Policy", R.string.link_policy))
            options.add(Option("Technical Support", R.string.link_support))
            options.add(Option("Subscription Information", SUBS_INFO))
            options.add(Option("About This App", ABOUT))

            view.findViewById<RecyclerView>(R.id.recycler_view).apply {
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(this@AboutFragment.context)
                addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
                // toCollection copies the options into a fresh ArrayList, and the adapter holds
                // that copy.
                adapter = OptionsAdapter(options.toCollection(arrayListOf()))
            }
        }

        /**
         * The adapter binds only each option's name; the link code is read from the same list when
         * a row is tapped.
         */
        inner class OptionsAdapter(
                val options: ArrayList<Option>
        ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view = LayoutInflater.from(requireContext()).inflate(R.layout.item_simple, parent, false)
                return ItemViewHolder(view)
            }

            override fun getItemCount() = options.size

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder as ItemViewHolder).apply {
                    title.text = options[position].name
                }
            }

            /**
             * Each holder registers itself as its row's click listener once, at creation, so a
             * recycled row keeps a single listener.
             */
            inner class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

                var title: TextView = v.findViewById(android.R.id.text1)

                init {
                    v.isClickable = true
                    v.setOnClickListener(this)
                }

                override fun onClick(v: View) {
                    // layoutPosition picks the tapped row's option; with no flavour links,
                    // position 3 is "Terms of Use" with link -1 and reaches the TERMS branch.
                    val link = options[layoutPosition].link
                    when {
                        // Any positive value is treated as a string resource holding a URL; a
                        // DISCLAIMER or zero code matches no branch, so the tap does nothing.
                        link > 0 ->
                            LinkHelper.handleDefault(requireContext(), getString(link))
                        // Sub-screens replace the list and go on the back stack, so back or the up
                        // arrow returns to the list.
                        link == ABOUT ->
                            parentFragmentManager.beginTransaction().replace(R.id.frame_fragment, AboutDevFragment()).addToBackStack("").commit()
                        link == SUBS_INFO ->
                            parentFragmentManager.beginTransaction().replace(R.id.frame_fragment, AboutSubscrFragment()).addToBackStack("").commit()
                        link == TERMS ->
                            showTerms(context, TERMS)
                    }
                }
            }
        }
    }

    class AboutDevFragment : Fragment() {

        /**
         * The tap count lives only in this fragment instance and starts again at zero when the
         * fragment is recreated.
         */
        var counter = 0

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.fragment_about_dev, container, false)
            // The "D" suffix inside the formatted version text shows in the visible string whether
            // debug mode is on.
            val debugSuffix = if (AppData.showDebug) "D" else ""
            view.findViewById<TextView>(R.id.text).apply {
                text = getString(R.string.about_dev_text, "1.07 (7" + debugSuffix + ")")
            }

            // Ten taps on the version text toggle debug mode and wipe the local databases
            view.findViewById<View>(R.id.text).apply {
                this.setOnClickListener {
                    // Because of the pre-increment, the tenth tap triggers the switch; later taps
                    // push counter past 10, and it never matches again for this instance.
                    if (++counter == 10) {
                        AppData.showDebug = !AppData.showDebug
                        BookPref.bookCollection.clear()

                        requireContext().databaseList().forEach {
                            requireContext().deleteDatabase(it)
                        }
                        Toast.makeText(requireContext(), "Source changed. Debug: " + AppData.showDebug, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            view.findViewById<TextView>(R.id.read_more).apply {
                // Opens the Play Services screen that lists open-source licences.
                setOnClickListener { startActivity(Intent(requireContext(), OssLicensesMenuActivity::class.java)) }
            }

            return view
        }
    }

    class AboutSubscrFragment : Fragment() {

        /**
         * Request code for LoginActivity, matched again in onActivityResult.
         */
        val LOGIN_SCREEN = 34

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_about_subsc, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            view.findViewById<TextView>(R.id.subscription_plan).apply {
                // A new ContentAccessUtils is created for each query, and each result is formatted
                // into its own string resource.
                val accessType = ContentAccessUtils().getAccessTypeName(requireContext())
                text = String.format(getString(R.string.subscription_plan), accessType)
            }

            view.findViewById<TextView>(R.id.expiration_date).apply {
                val exp = ContentAccessUtils().getExpirationDateString(requireContext())
                // When there is no expiry date, the row is hidden instead of showing an empty
                // value.
                if (exp.isEmpty()) {
                    visibility = View.GONE
                } else {
                    text = String.format(getString(R.string.expiration_date), exp)
                }
            }

            view.findViewById<View>(R.id.open_google_play).apply {
                // Builds the store intent for the named subscription product id through
                // BillingProvider.
                setOnClickListener { startActivity(BillingProvider.getStoreIntent(requireActivity(), "textbook_annual_subscription")) }
            }

            // Lowercasing with Locale.ROOT keeps the "iap" check below independent of the device
            // language, for example a Turkish locale's dotless i.
            val accessType = ContentAccessUtils().findAccessType(requireContext()).lowercase(Locale.ROOT)
            val action = view.findViewById<TextView>(R.id.mp_action)
            // A code of 0 hides the whole account section; a code matching none of the branches
            // leaves the action text and listener as the layout defines them.
            when (ContentAccessUtils().getMpAction(requireContext())) {
                0 -> {
                    view.findViewById<View>(R.id.mp_layout).visibility = View.GONE
                }
                ContentAccessUtils.ACTION_LOGIN -> {
                    action.text = "Login"
                    action.setOnClickListener { startActivityForResult(Intent(requireActivity(), LoginActivity::class.java), LOGIN_SCREEN) }
                }
                ContentAccessUtils.ACTION_LOGOUT -> {
                    // The login name comes from the stored legacy server info for the flavour's
                    // server; with none stored, the label reads "Logout ()".
                    val login = LegacyServerInfo.get(AppFlavour.serverId)?.login ?: ""
                    action.text = "Logout ($login)"
                    action.setOnClickListener {
                        AuthenticatorActivity.logoutLegacy(AppFlavour.serverId)

                        // The current subscription screen is popped and a fresh one is pushed in
                        // its place so the login state is re-read after logout;
                        // commitAllowingStateLoss lets this run even if state was already saved.
                        parentFragmentManager.popBackStack()
                        parentFragmentManager.beginTransaction().replace(R.id.frame_fragment, AboutSubscrFragment()).addToBackStack("").commitAllowingStateLoss()
                    }
                }
                ContentAccessUtils.ACTION_COMBINE -> {
                    action.text = "Combine access"
                    action.setOnClickListener {
                        val dialog = PaidDialog()
                        // PaidDialog opens on its no-account screen with the skip flag set, and it
                        // is shown through the activity's fragment manager, reached by casting the
                        // view's context.
                        dialog.arguments = bundleOf("screen" to PaidDialog.SCREEN_NO_ACCOUNT, "skip" to true)
                        dialog.show((view.context as FragmentActivity).supportFragmentManager, "paid_dialog")
                    }
                }
            }

            // The Play Store section is shown only for access types containing "iap"; otherwise it
            // keeps the visibility set in the layout.
            if (accessType.lowercase(Locale.ROOT).contains("iap")) {
                view.findViewById<View>(R.id.google_play_layout).visibility = View.VISIBLE
            }
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            when (requestCode) {
                LOGIN_SCREEN -> {
                    // Only a successful login acts here: SubscrInfoWorker.runOnce starts a refresh
                    // and the whole activity closes, so the next visit reads new state; a
                    // cancelled login leaves the screen unchanged.
                    if (resultCode == Activity.RESULT_OK) {
                        SubscrInfoWorker.runOnce(requireContext())

                        requireActivity().finish()
                    }
                }
            }
        }
    }

    /**
     * name is the row label; link is either a positive string resource id or one of the negative
     * codes in the companion.
     */
    data class Option(val name: String, val link: Int)

    companion object {
        /**
         * The codes are negative, so they never collide with resource ids, which are positive.
         */
        const val ABOUT = -2
        const val TERMS = -1
        const val DISCLAIMER = -3
        const val SUBS_INFO = -4
        /**
         * Only TERMS and DISCLAIMER map to a bundled HTML asset; any other type returns before
         * opening anything, and a null context skips the dialog.
         */
        fun showTerms(context: Context?, type: Int) {
            val fileName = when (type) {
                TERMS -> "eula.html"
                DISCLAIMER -> "disclaimer.html"
                else -> return
            }
            context?.assets?.open(fileName)?.let {
                // The buffer is sized from available() and filled by a single read, and
                // String(buffer) decodes the bytes as UTF-8.
                val buffer = ByteArray(it.available())
                it.read(buffer)
                it.close()

                // The dialog is given the context, an empty string and the asset's text.
                BookPropertyDialog(context, "", String(buffer)).show()
            }
        }
    }
}
