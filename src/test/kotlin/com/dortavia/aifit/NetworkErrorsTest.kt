/*
 * Points ApiClient at a MockWebServer on the API port and checks how each HTTP status and envelope
 * code becomes an ApiError or a null. Before each test the shared FakeBackend is stopped to free
 * that port. Afterwards the mock shuts down and FakeBackend starts again, so later tests find it.
 * Each case queues one reply and makes one call, so replies and calls pair up in order.
 */
package com.dortavia.aifit

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dortavia.aifit.data.models.SubscriptionPlan
import com.dortavia.aifit.data.network.ApiClient
import com.dortavia.aifit.data.network.ApiError
import java.net.URI
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** How ApiClient maps the server's answers to ApiError, against MockWebServer on the app's API port. */
@RunWith(AndroidJUnit4::class)
class NetworkErrorsTest {
    private val server = MockWebServer()

    @Before fun takePort() {
        backend.stop()
        // The port comes from API_BASE_URL, so ApiClient reaches the mock without any change to
        // its settings.
        server.start(URI(BuildConfig.API_BASE_URL).port)
    }

    @After fun givePortBack() {
        server.shutdown()
        backend.start()
    }

    private fun reply(status: Int, body: String = "") =
        server.enqueue(MockResponse().setResponseCode(status).setBody(body))

    private fun envelope(code: Int, message: String) = """{"code":$code,"message":"$message","data":null}"""

    /**
     * Returns what the call threw. A call that returns normally fails the test with an
     * AssertionError.
     */
    private fun failure(call: suspend () -> Any?): Throwable =
        runCatching { runBlocking { call() } }.exceptionOrNull() ?: throw AssertionError("call did not fail")

    @Test
    fun loginAndMembershipErrors() {
        // A 401 carrying code 40100 becomes Unauthorized.
        reply(401, envelope(40100, "未登录"))
        assertEquals(ApiError.Unauthorized, failure { ApiClient.getMembership("t") })
        // Code 40002 means PaymentRequired whether it arrives with status 402, 403 or 200, so the
        // envelope code decides, not the status.
        reply(402, envelope(40002, "需要会员"))
        assertEquals(ApiError.PaymentRequired, failure { ApiClient.subscribe("t", SubscriptionPlan.MONTHLY) })
        reply(403, envelope(40002, "需要会员"))
        assertEquals(ApiError.PaymentRequired, failure { ApiClient.getMembership("t") })
        reply(200, envelope(40002, "需要会员"))
        assertEquals(ApiError.PaymentRequired, failure { ApiClient.recognize("t", null, "米饭", "text", null) })
    }

    @Test
    fun missingProfileIsNullAndOtherErrorsCarryTheServersMessage() {
        reply(404, envelope(40004, "还没有档案"))
        assertNull(runBlocking { ApiClient.getProfile("t") })
        // Code 40004 reads as no profile even with status 200.
        reply(200, envelope(40004, "还没有档案"))
        assertNull(runBlocking { ApiClient.getProfile("t") })
        reply(500, envelope(50000, "服务器开小差"))
        val e = failure { ApiClient.getProfile("t") }
        // Any other code becomes Server with the server's code and message, and that message is
        // also the exception's message.
        assertEquals(ApiError.Server(50000, "服务器开小差"), e)
        assertEquals("服务器开小差", e.message)
        reply(400, envelope(40001, "验证码错误"))
        assertEquals(ApiError.Server(40001, "验证码错误"), failure { ApiClient.login("13800000000", "123456") })
        reply(200, envelope(40001, "验证码错误"))
        assertEquals(ApiError.Server(40001, "验证码错误"), failure { ApiClient.login("13800000000", "123456") })
    }

    @Test
    fun anAnswerWithoutAReadableBodyIsANetworkError() {
        // An empty body and an HTML body both give Network, since neither parses as an envelope.
        reply(500)
        assertTrue(failure { ApiClient.sendCode("13800000000") } is ApiError.Network)
        reply(502, "<html>Bad Gateway</html>")
        assertTrue(failure { ApiClient.sendCode("13800000000") } is ApiError.Network)
    }
}
