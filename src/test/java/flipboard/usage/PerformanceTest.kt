/*
 * Checks sampled performance reporting. At a sample rate of 0, neither reportPerformance nor
 * reportPerformanceCount caches anything. At a rate of 1 each call uploads one event with its
 * fields, the sample rate and a count. A second test shows that rates below 0 or above 1 act as 0
 * or 1, and that at 25% about a quarter of varying udids are sampled. A third checks the shared
 * fields each event carries: user id, content guide edition, briefing flag and version.
 */
package flipboard.usage

import flipboard.service.FlipboardManager.PREF_FROM_BRIEFING
import flipboard.toolbox.usage.UsageEvent.EventAction.crash_report
import flipboard.usage.FlipboardUsageManager.reportPerformanceCount
import org.junit.Assert.assertEquals
import org.junit.Test

class PerformanceTest : UsageTest() {
    @Test
    fun performanceEventsAreSentOnlyWhenSampled() {
        config.PerformanceUsageSample = 0f
        // Nothing is cached at rate 0, so the first upload seen below holds only the event
        // reported at rate 1.
        FlipboardUsageManager.reportPerformance(crash_report, null, null, null, null, null, 0)
        reportPerformanceCount(crash_report, null)
        config.PerformanceUsageSample = 1f
        FlipboardUsageManager.reportPerformance(crash_report, "load", "s", "p", "ip", "u", 1500)
        // Arguments map in order to type, section_id, partner_id, item_partner_id and url,
        // followed by the 1500 time spent.
        assertEquals("1 load s p ip u 1500 1.0 1",
                uploaded("type", "section_id", "partner_id", "item_partner_id", "url", "time_spent", "sample_rate", "count"))
        reportPerformanceCount(crash_report, "one")
        assertEquals("1 one 1.0 1", uploaded("type", "sample_rate", "count"))
    }

    @Test
    fun samplingFollowsClampedRateAndUdid() {
        val sampled = { rate: Float -> config.PerformanceUsageSample = rate; FlipboardUsageManager.isSampled }
        // 0 and negative rates never sample, while 1 and above always do.
        assertEquals(listOf(false, false, true, true), listOf(0f, -2f, 1f, 5f).map(sampled))
        // Each of 2000 distinct udids is stored before sampling at 0.25. About 500 should pass,
        // and the delta of 80 allows for an uneven hash spread.
        val count = (1..2000).count { preferences.edit().putString("udid", "%032x".format(it * 7919L)).commit(); sampled(0.25f) }
        assertEquals(500.0, count.toDouble(), 80.0)
    }

    @Test
    fun eventsCarryAccountEditionBriefingAndVersion() {
        config.PerformanceUsageSample = 1f
        // Reports one count event and returns the upload's user, edition, briefing and version
        // fields.
        val sent = { reportPerformanceCount(crash_report, null); uploaded("user_id", "content_guide_edition", "from_briefing", "version") }
        preferences.edit().putString("content_guide_locale", "fr").commit()
        // As a guest the user id is 0 and the edition comes from the content guide locale. The
        // unset briefing flag is left out of the event, so it shows as -.
        assertEquals("1 0 fr - 4.0.16.4226", sent())
        preferences.edit().putInt("uid", 42).putString("edition_locale", "de").putBoolean(PREF_FROM_BRIEFING, true).commit()
        // Once a uid and an edition locale are stored, both show up, and the edition locale takes
        // precedence over the content guide locale.
        assertEquals("1 42 de true 4.0.16.4226", sent())
    }
}
