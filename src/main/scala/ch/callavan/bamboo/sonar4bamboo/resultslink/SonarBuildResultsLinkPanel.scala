package ch.callavan.bamboo.sonar4bamboo.resultslink

import java.util

import ch.callavan.bamboo.sonar4bamboo.Logging
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants
import com.atlassian.bamboo.chains.ChainResultsSummary
import com.atlassian.bamboo.resultsummary.ResultsSummaryManager
import com.atlassian.plugin.PluginAccessor
import com.atlassian.plugin.web.model.AbstractWebPanel

import scala.collection.JavaConverters._

/**
  * This web panel is displayed in the result summary page.
  * It generates the url with which one can open the SonarQube dashboard.
  *
  * @see com.atlassian.plugin.web.model.WebPanel
  */
class SonarBuildResultsLinkPanel(pluginAccessor: PluginAccessor,
                                 summaryManager: ResultsSummaryManager)
  extends AbstractWebPanel(pluginAccessor) with Logging {

  // SonarQube logo as inline base64 encoded PNG image
  val SonarImageBase64Encoded = """<img src="data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABwAAAAcCAYAAAByDd+UAAAABGdBTUEAALGPC/xhBQAAACBjSFJNAAB6J
    |gAAgIQAAPoAAACA6AAAdTAAAOpgAAA6mAAAF3CculE8AAAABmJLR0QA/wD/AP+gvaeTAAAACXBIWXMAAAsTAAALEwEAmpwYAAAAB3RJTUUH3wIXCg
    |U5t1fBhwAAAs1JREFUSMet1k9oXFUUx/HPTaYxaf1XF6EUrZ3URQUpKLgUXPgPFIXpRnElgqgMuhDpIggqSkR0U0ZFdOFGEMFABRVciIogCP6hASU
    |iCVZFRFvxXzRNZp6Le970NZ3QedMcuHC57937Pb9zzznvJedo7fllGMME/jv1pNBpzZzxfhrh8EF2Ie7E9/gMv1cfdlrN/nxsBFEJFwRkItb+xAe4
    |CHfj9piHo0vDKbz/jW80JiY3Lk+hjZkA/YIFfI4T2Inr0AwnFnKEC52DM2cC228tkQb6UUYj4RLswDSuxP4AfYm38TP2hdKv8CEKilPAAaDtsekq7
    |I0QjmMtlHyHo3FvBa7AbQF/N8A7I8QLAZUeeHPReGOiCtqFW3EDLsav+AnHAzYZynaH0h/xDt7H3ziAe0Lli3HPe8K5Xqpk3iRauAt/4D18GrDVAS
    |HegctxPW6WS+LlSvK048xn8ReklPr3shvPhPzXcB9ex1IJK4oip3dRlMB/8HWouBcfYxaPRCSeCycexLZ8Rk9qzy838XSE4ykcK0+s1s8ge+jIMd3
    |1NSn1q+saPIZlPB53+wQ+wXyZedvDu0N9WEpnhcHhO/Z44eC+6tIXeBiXhtpVvIJbIvzSxu4xDGgzq5zVxGEcwau4Sc7mxdM6zbnANuxfxvNyAh6Q
    |M3iRmr10GKt0p4QncT4exXqn1dx6IKeFdr8c2kNyF6rXvKemphRF0R9DhPZbuXRuLBdqAVdWVsrpsJHpyRVwtdwo6gHn5uaGfrei8qjcAqdrA2dnZ
    |8tpUWPbCblVXlYb2Ov16rxe2ipW5C+HRp2dKY2U1L0YjdoKR7TxGCehUU3vERWczSbl4j9eKjwvPNhSqxT/dAB/IMf15KiHbiz+TSJ0rfyj9VsJLK
    |Db7Y7KLSmblcoufIR/obEF97YtoKubPH8J66VvtcpiE1sbKHtsXNHrkv9dQae11/+ifM1eC0+rRgAAACV0RVh0ZGF0ZTpjcmVhdGUAMjAxNS0wMi0
    |yM1QxMDowNjowMCswMTowMJAdfJ8AAAAldEVYdGRhdGU6bW9kaWZ5ADIwMTUtMDItMjNUMTA6MDU6NTcrMDE6MDCHME/KAAAAAElFTkSuQmCC"/>"""
    .stripMargin

  /**
    * Called by Atlassian Bamboo to generate the html snippet which is used as web panel
    *
    * @param context Map
    * @return html as string
    */
  override def getHtml(context: util.Map[String, AnyRef]): String = {

    // Only a chain-level summary carries job results; a missing key or any other summary type
    // yields an empty panel.
    context.get("resultSummary") match {
      case planResultsSummary: ChainResultsSummary =>
        // Collects the SonarQube URL from every job in job order, so several jobs may each
        // contribute one.
        val sonarVisitUrl = for {
          jobResultSummary <- planResultsSummary.getOrderedJobResultSummaries.asScala
          (key, value) <- jobResultSummary.getCustomBuildData.asScala
          if key == SonarConstants.SonarTasksVisitUrls
        } yield {
          value
        }

        sonarVisitUrl.toList match {
          // Only the first job's URL is rendered; URLs from later jobs are ignored.
          case url :: _ =>
            // old-style dashboard URLs are rewritten to the dashboard?id= form
            val newSonarStyleUrl = url.replace("/dashboard/index/", "/dashboard?id=")
            // escape the URL for use inside an HTML attribute
            val escapedUrl = newSonarStyleUrl
              .replace("&", "&amp;")
              .replace("\"", "&quot;")
              .replace("<", "&lt;")
              .replace(">", "&gt;")

            // The escaping replaces & before the other characters, so the &quot;, &lt; and &gt; it
            // produces are not escaped a second time.
            s"""<p>$SonarImageBase64Encoded <a href="$escapedUrl">SonarQube analysis results</a></p>"""
          case Nil =>
            // No job recorded the SonarQube URL key, so the panel renders nothing rather than an
            // empty link.
            log.warn("SONAR4BAMBOO: not able to find build results URL because not found in job results")
            ""
        }
      case _ =>
        log.warn("SONAR4BAMBOO: not able to find build results URL because no chain results summary")
        ""
    }
  }
}
