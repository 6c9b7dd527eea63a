/*
 * Drives the me tab of HomeActivity, and the screens it opens, under Robolectric against the stub
 * backend from AppTestBase. Each test seeds backend.state and then calls meTab, which skips the
 * guides, launches home, runs the seeding lambda on the signed-in user, switches to the tab and
 * waits for its first user-info refresh. Each later screen is built by open from the intent the
 * previous activity started, so steps run in the order a user would tap them. Results are read
 * from view text, the latest toast, the clipboard and backend.state. Server replies are awaited
 * with waitUntil, while locally refused input is asserted right after the click.
 */
package shop.mtf520wf.i00tlwlrlh

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiStorage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.Question
import stubs.backend.ShareCode
import stubs.backend.User

class MeTabTest : AppTestBase() {

    /**
     * Set by meTab and used by reshowMe and most open calls, so every test must call meTab before
     * touching it.
     */
    private lateinit var home: HomeActivity
    /**
     * Root view of the fragment tagged "me", captured once; reshowMe and later assertions keep
     * reading this same view after tab switches.
     */
    private lateinit var me: View

    /** Starts the app (guides done), lets [prepare] set up the signed-in user, then opens the me tab. */
    private fun meTab(prepare: (User) -> Unit = {}) {
        skipGuides()
        home = launchHome()
        // Runs after launchHome, so the signed-in user already exists in backend.state and can be
        // looked up by the stored token; the !! fails the test if the app never signed in. Changes
        // made here are in place before the tab's first refresh reads them.
        prepare(backend.state.userByToken(ApiStorage.token)!!)
        home.findViewById<View>(R.id.navMe).performClick()
        // requireView throws if the fragment's view was not created by the click above.
        me = home.supportFragmentManager.findFragmentByTag("me")!!.requireView()
        waitUntil { ApiStorage.userIdentity != 0 } // the tab's first user info refresh
    }

    /** Shows the home tab and the me tab again, which refreshes the me tab. */
    private fun reshowMe() {
        home.findViewById<View>(R.id.navHome).performClick()
        home.findViewById<View>(R.id.navMe).performClick()
    }

    /** Runs [click] on [from] and launches the activity it started, which must be an [A]. */
    private inline fun <reified A : Activity> open(from: Activity, click: () -> Unit): A {
        click()
        // Takes the intent off Robolectric's queue, so later checks on the same activity only see
        // activities started after this one.
        val intent = shadowOf(from).nextStartedActivity
        // Checks the target class before building, so a wrong target fails here with both class
        // names shown.
        assertEquals(A::class.java.name, intent.component?.className)
        // setup takes the new activity through create, start and resume, so its views and first
        // requests are live when it is returned.
        return Robolectric.buildActivity(A::class.java, intent).setup().get()
    }

    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.click(id: Int) = window.decorView.click(id)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.text(id: Int) = window.decorView.text(id)
    private fun Activity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)
    /**
     * Always the latest toast, so a check that follows an earlier toast has to wait for the new
     * text rather than assert at once.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Text of the first item of the primary clip, or null when nothing has been copied.
     */
    private fun clip() = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()
    /**
     * Advances the main looper 100 ms so RecyclerView lays out its rows;
     * findViewHolderForAdapterPosition returns null for rows that are not laid out yet.
     */
    private fun layOut() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    /**
     * Taps the positive button of the most recent AlertDialog, which is how logout and delete are
     * confirmed.
     */
    private fun confirmDialog() = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /**
     * Both fields are overwritten on every call, so each submit is independent of the text left by
     * the one before.
     */
    private fun LoginActivity.submit(email: String, password: String) {
        type(R.id.etEmail, email)
        type(R.id.etPassword, password)
        click(R.id.btnLogin)
    }

    @Test
    fun meCardShowsUserInfoAndCopiesInviteCodeAndEmail() {
        // lateinit because it is only assigned inside the meTab lambda.
        lateinit var user: User
        meTab {
            user = it
            backend.state.grantVip(it, 1, 30)
            backend.state.addCoupon(it, backend.state.campaigns[0].kind)
            backend.state.addBalance(it, 12.5, "奖励", 3)
        }
        // The VIP title only changes once the refresh carrying the grant has arrived, so waiting
        // on it also covers the other card values.
        waitUntil { me.text(R.id.meVipTitle) == "VIP 高级会员" }
        assertEquals("登录/注册", me.text(R.id.meLoginTitle))
        assertEquals("邀请码：${user.inviteCode}", me.text(R.id.meLoginSubtitle))
        assertEquals("29天", me.text(R.id.meVipRemainValue))
        assertEquals("1", me.text(R.id.meCouponCount))
        // The 12.5 balance is shown with two decimals.
        assertEquals("12.50", me.text(R.id.meBalanceValue))
        // A tourist has no password or logout.
        assertEquals(View.INVISIBLE, me.findViewById<View>(R.id.actionLogout).visibility)
        me.click(R.id.actionPassword)
        // The password action on a tourist starts no activity.
        assertNull(shadowOf(home).nextStartedActivity)

        me.click(R.id.meLoginSubtitle)
        assertEquals(user.inviteCode, clip())
        assertEquals("邀请码已复制", toast())

        // Changing the backend's own user object turns the tourist into an identity-2 email
        // account without a login. reshowMe makes the tab fetch it again.
        user.identity = 2
        user.email = "card@example.com"
        reshowMe()
        waitUntil { me.text(R.id.meLoginTitle) == "card@example.com" }
        me.click(R.id.meEmailCopy)
        assertEquals("card@example.com", clip())
        assertEquals("邮箱已复制", toast())
    }

    @Test
    fun emailLoginRefusesBadInputThenSignsInAndReturnsHome() {
        val account = backend.state.newUser(2, "user@example.com", "password1")
        meTab()
        val login = open<LoginActivity>(home) { me.click(R.id.meLoginEntry) }
        // Each tap toggles agreement. The first tap clears it, which gets the submit below
        // refused, and the second tap restores it.
        login.click(R.id.agreeItem)
        login.submit("user@example.com", "password1")
        assertEquals("请先同意用户协议与隐私政策", toast())
        login.click(R.id.agreeItem)
        // A malformed email and a short password are refused without a request, so their toasts
        // are asserted at once; the wrong password needs the server's reply, hence waitUntil.
        login.submit("user@", "password1")
        assertEquals("邮箱格式不正确", toast())
        login.submit("user@example.com", "short")
        assertEquals("密码不正确", toast())
        login.submit("user@example.com", "password9")
        waitUntil { toast() == "密码错误" }

        login.submit("user@example.com", "password1")
        waitUntil { login.isFinishing }
        assertEquals("登录成功", toast())
        // The stored token now belongs to the email account rather than the tourist.
        assertEquals(account.id, backend.state.userByToken(ApiStorage.token)!!.id)
        val back = shadowOf(login).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, back.component?.className)
        // Login hands back to HomeActivity with target_tab "home".
        assertEquals("home", back.getStringExtra("target_tab"))
        reshowMe()
        assertEquals("user@example.com", me.text(R.id.meLoginTitle))
    }

    @Test
    fun registerEmailAccountThenLogOutToNewTourist() {
        backend.state.newUser(2, "taken@example.com", "password1")
        meTab()
        // Captured before registering. Registration upgrades this same backend user, as the
        // identity, email and token checks below show.
        val tourist = backend.state.userByToken(ApiStorage.token)!!
        val login = open<LoginActivity>(home) { me.click(R.id.meLoginEntry) }
        val register = open<RegisterActivity>(login) { login.click(R.id.btnRegister) }
        register.type(R.id.etEmail, "new@example.com")
        register.type(R.id.etPassword, "short")
        register.click(R.id.btnRegister)
        assertEquals("密码至少8位", toast())
        register.type(R.id.etEmail, "taken@example.com")
        register.type(R.id.etPassword, "password1")
        register.click(R.id.btnRegister)
        // The taken email is refused by the server, so its toast is awaited.
        waitUntil { toast() == "该邮箱已注册" }

        // Only the email is retyped; the password field still holds password1.
        register.type(R.id.etEmail, "new@example.com")
        register.click(R.id.btnRegister)
        waitUntil { register.isFinishing }
        assertEquals("注册成功", toast())
        assertEquals(2 to "new@example.com", tourist.identity to tourist.email)
        assertEquals(tourist.id, backend.state.userByToken(ApiStorage.token)!!.id)
        assertEquals(HomeActivity::class.java.name, shadowOf(register).nextStartedActivity.component?.className)
        reshowMe()
        assertEquals("new@example.com", me.text(R.id.meLoginTitle))

        // A registration that fails says so and leaves the user where they are.
        offline {
            me.click(R.id.actionLogout)
            confirmDialog()
            waitUntil { toast() == "网络异常，请稍后重试" }
        }
        // The logout that failed offline started no activity.
        assertNull(shadowOf(home).nextStartedActivity)
        me.click(R.id.actionLogout)
        confirmDialog()
        // A confirmed logout signs in a new tourist, with a new id, identity 1 and that user's
        // invite code on the card.
        waitUntil { me.text(R.id.meLoginTitle) == "登录/注册" }
        assertEquals("游客登录成功", toast())
        val newTourist = backend.state.userByToken(ApiStorage.token)!!
        assertNotEquals(tourist.id, newTourist.id)
        assertEquals(1, ApiStorage.userIdentity)
        assertEquals("邀请码：${newTourist.inviteCode}", me.text(R.id.meLoginSubtitle))
    }

    @Test
    fun activationCodeIsCreatedLogsInAnotherDeviceAndIsDeleted() {
        val owner = backend.state.newUser(2, "owner@example.com", "password1")
        meTab()
        // Kept so the tourist's device can be restored after the owner has created a code.
        val deviceToken = ApiStorage.token
        // The device list below is the owner's because requests now carry the owner's token.
        ApiStorage.token = backend.state.login(owner) // the owner's own device
        val list = open<DeviceListActivity>(home) { me.click(R.id.actionDevice) }
        waitUntil { list.findViewById<View>(R.id.emptyState).visibility == View.VISIBLE }
        list.click(R.id.btnCreateCode)
        val rows = list.findViewById<RecyclerView>(R.id.recyclerDevices)
        waitUntil { rows.adapter?.itemCount == 1 }
        // single() also asserts that exactly one code exists; creating it copies it to the
        // clipboard.
        val code = backend.state.shareCodes.single().code
        assertEquals(code, clip())

        // The tourist's device logs in with the code.
        ApiStorage.token = deviceToken
        val login = open<LoginActivity>(home) { me.click(R.id.meLoginEntry) }
        val activation = open<ActivationLoginActivity>(login) { login.click(R.id.btnActivationLogin) }
        activation.click(R.id.btnLogin)
        // An empty code is refused without a request.
        assertEquals("请输入激活码", toast())
        activation.type(R.id.etActivationCode, code)
        activation.click(R.id.btnLogin)
        waitUntil { activation.isFinishing }
        // After activation the stored token maps to the owner, not to the tourist.
        assertEquals(owner.id, backend.state.userByToken(ApiStorage.token)!!.id)
        assertEquals(HomeActivity::class.java.name, shadowOf(activation).nextStartedActivity.component?.className)

        val again = open<DeviceListActivity>(home) { me.click(R.id.actionDevice) }
        val againRows = again.findViewById<RecyclerView>(R.id.recyclerDevices)
        waitUntil { againRows.adapter?.itemCount == 1 }
        // Needed before reading the row's views; see layOut.
        layOut()
        val row = againRows.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("已使用", row.text(R.id.tvStatus))
        row.click(R.id.btnDelete)
        confirmDialog()
        waitUntil { toast() == "删除成功" }
        // Deleting removes the row and shows the empty state; the check below confirms the code is
        // also gone from the backend.
        assertEquals(0, againRows.adapter?.itemCount)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.emptyState).visibility)
        assertTrue(backend.state.shareCodes.isEmpty())
    }

    @Test
    fun deviceListPagesAndCreatingACodeReloadsTheFirstPage() {
        // Eleven codes give a first page of ten, and the eleventh arrives only when the list is
        // scrolled to the end.
        meTab { owner -> repeat(11) { backend.state.shareCodes += ShareCode(backend.state.nextId(), owner.id, "CODE$it") } }
        val list = open<DeviceListActivity>(home) { me.click(R.id.actionDevice) }
        val rows = list.findViewById<RecyclerView>(R.id.recyclerDevices)
        waitUntil { rows.adapter?.itemCount == 10 }
        layOut()
        rows.scrollBy(0, 100_000)
        waitUntil { rows.adapter?.itemCount == 11 }
        list.click(R.id.btnCreateCode)
        // Creating a code reloads from the first page, so the list drops back to 10 rows. The
        // backend holds 11 + 1 = 12 codes.
        waitUntil { rows.adapter?.itemCount == 10 && toast() == "激活码已复制" } // reloaded from the first page
        assertEquals(12, backend.state.shareCodes.size)
    }

    @Test
    fun changePasswordThenTheOldOneNoLongerLogsIn() {
        val account = backend.state.newUser(2, "pw@example.com", "password1")
        // Setting the token before meTab makes the app start signed in as the email account, which
        // shows the password action.
        ApiStorage.token = backend.state.login(account)
        meTab()
        waitUntil { me.findViewById<View>(R.id.actionPassword).visibility == View.VISIBLE }
        val edit = open<EditPasswordActivity>(home) { me.click(R.id.actionPassword) }
        edit.type(R.id.etOldPassword, "password1")
        edit.type(R.id.etNewPassword, "short")
        edit.click(R.id.btnSubmit)
        // A short new password is refused locally; the wrong old password below needs the server.
        assertEquals("新密码至少8位", toast())
        edit.type(R.id.etOldPassword, "wrongpass")
        edit.type(R.id.etNewPassword, "password2")
        edit.click(R.id.btnSubmit)
        waitUntil { toast() == "原密码错误" }
        // The new-password field still holds password2 from the previous attempt.
        edit.type(R.id.etOldPassword, "password1")
        edit.click(R.id.btnSubmit)
        waitUntil { edit.isFinishing }
        assertEquals("密码修改成功", toast())

        // A fresh login screen built directly shows that the old password is refused and the new
        // one signs in.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.submit("pw@example.com", "password1")
        waitUntil { toast() == "密码错误" }
        login.submit("pw@example.com", "password2")
        waitUntil { login.isFinishing }
    }

    @Test
    fun teamListPagesAndFaqOpensWithTheChosenQuestionExpanded() {
        // Replaced with five known questions so titles and positions can be asserted.
        backend.state.questions.clear()
        backend.state.questions += (1..5).map { Question("问题$it", "答案$it") }
        meTab { backend.state.addTeamMembers(it, 15) }
        // Waiting for the fourth title means the tab has shown the question list.
        waitUntil { me.text(R.id.question4) == "问题4" }
        assertEquals("问题1", me.text(R.id.question1))

        val team = open<TeamActivity>(home) { me.click(R.id.actionDownload) }
        val members = team.findViewById<RecyclerView>(R.id.teamList)
        // The first page holds 10 of the 15 members.
        waitUntil { members.adapter?.itemCount == 10 }
        layOut()
        // A next page that fails is asked for again on the next scroll.
        offline { members.scrollBy(0, 100_000); idleFor(300) }
        // Each poll scrolls up and back down so the list asks again for the page that failed
        // offline, until all 15 members are loaded.
        waitUntil { members.scrollBy(0, -100_000); members.scrollBy(0, 100_000); members.adapter?.itemCount == 15 }

        val faq = open<QuestionActivity>(home) { me.click(R.id.question3) }
        val rows = faq.findViewById<RecyclerView>(R.id.recyclerQuestions)
        layOut()
        fun box(i: Int) = rows.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.contentBox).visibility
        assertEquals(5, rows.adapter?.itemCount)
        // Tapping the third question opened the FAQ with index 2 expanded and the others
        // collapsed.
        assertEquals(View.VISIBLE, box(2))
        assertEquals(View.GONE, box(0))
        rows.findViewHolderForAdapterPosition(0)!!.itemView.click(R.id.titleItem)
        layOut()
        // Expanding the first question collapses the one that was open, so only one answer shows
        // at a time.
        assertEquals(View.VISIBLE to View.GONE, box(0) to box(2))
    }

    @Test
    fun aboutShowsUpdateFaqAboutUsGuideRestartAndRichTextPages() {
        // With this backend version, the about page reports a newer version and its update action
        // opens the backend's update link.
        backend.state.androidVersion = 122
        meTab()
        val about = open<AboutActivity>(home) { me.click(R.id.actionAbout) }
        assertEquals("1.2.1", about.text(R.id.tvVersionValue))
        assertEquals("有新版本", about.text(R.id.tvUpdateStatus))
        about.click(R.id.actionUpdate)
        val update = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to backend.state.androidUpdate, update.action to update.dataString)
        about.click(R.id.actionFaq)
        val faq = shadowOf(about).nextStartedActivity
        assertEquals(QuestionActivity::class.java.name, faq.component?.className)
        // The FAQ opened from the about page expands index 0.
        assertEquals(0, faq.getIntExtra(QuestionActivity.EXTRA_EXPANDED_INDEX, -1))
        val aboutUs = open<RichTextActivity>(about) { about.click(R.id.actionAboutUs) }
        waitUntil { aboutUs.text(R.id.tvContent).contains("我们致力于提供稳定的网络加速服务。") }
        assertEquals("关于我们", aboutUs.text(R.id.tvTitle))
        // The page content is rendered from HTML, so no raw tags remain.
        assertFalse(aboutUs.text(R.id.tvContent).contains("<p>"))

        about.click(R.id.actionGuide)
        // Restarting the guide clears all three guide flags, returns to the home tab and finishes
        // the about page.
        assertFalse(ApiStorage.isHomeGuideShown || ApiStorage.isRewardGuideShown || ApiStorage.isBuyGuideShown)
        assertEquals("home", shadowOf(about).nextStartedActivity.getStringExtra("target_tab"))
        assertTrue(about.isFinishing)

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The agreement and privacy links on the login screen each open a rich text page with
        // their own content.
        for ((id, text) in listOf(R.id.tvUserAgreement to "使用本服务即表示您同意本协议。", R.id.tvPrivacy to "我们仅收集提供服务所需的信息。")) {
            val page = open<RichTextActivity>(login) { login.click(id) }
            waitUntil { page.text(R.id.tvContent).contains(text) }
        }
    }

    @Test
    fun aboutWithoutANewerVersionOrUpdateLinkAndAnUnknownRichTextSayWhy() {
        meTab()
        val about = open<AboutActivity>(home) { me.click(R.id.actionAbout) }
        // With the default backend version the app is up to date, so the update action only shows
        // a toast.
        assertEquals("已是最新版本", about.text(R.id.tvUpdateStatus))
        about.click(R.id.actionUpdate)
        assertEquals("已是最新版本", toast())
        assertNull(shadowOf(about).nextStartedActivity)

        // A newer stored version with an empty update link makes a freshly built about page report
        // the link as not configured.
        ApiStorage.setAndroidVersion(122)
        ApiStorage.androidUpdate = ""
        val stale = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        stale.click(R.id.actionUpdate)
        assertEquals("更新地址未配置", toast())

        // A key the backend does not know makes the rich text page report missing content.
        val intent = Intent(home, RichTextActivity::class.java).putExtra("extra_title", "x").putExtra("extra_key", "missing")
        Robolectric.buildActivity(RichTextActivity::class.java, intent).setup()
        waitUntil { toast() == "内容不存在" }
    }
}
