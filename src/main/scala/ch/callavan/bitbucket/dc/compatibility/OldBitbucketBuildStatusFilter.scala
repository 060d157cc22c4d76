package ch.callavan.bitbucket.dc.compatibility

import ch.callavan.atlassian.Logging
import com.atlassian.bitbucket.build.BuildState
import com.atlassian.bitbucket.build.status.RepositoryBuildStatusSetEvent
import io.circe.parser._
import io.circe.{Decoder, Json}

import scala.util.Try

/**
 * Captures the build status posted for a commit (the commit id being the last
 * segment of the request URI) and raises it as a [[RepositoryBuildStatusSetEvent]].
 *
 * @param receiver Gets the raised build status events.
 */
abstract class OldBitbucketBuildStatusFilter(receiver: OldBitbucketBuildStatusReceiver) extends Logging {

  /**
   * At most one event is raised per request, and none at all when parsing yields None.
   */
  private[compatibility] def processRequest(commitId: String, reqBody: Array[Byte]): Unit = {
    parseBuildEvent(commitId, reqBody)
      .map(minimalBuildEvent => new RepositoryBuildStatusSetEvent(this, minimalBuildEvent))
      .foreach(event => receiver.onEvent(event))
  }

  private[compatibility] def parseBuildEvent(commitId: String, reqBody: Array[Byte]): Option[MinimalBuildEvent] = {

    // BuildState.valueOf needs the exact constant name, e.g. "SUCCESSFUL". Any other string,
    // including other casing, fails decoding with the exception's message.
    implicit val decodeBuildState: Decoder[BuildState] = Decoder.decodeString.emap { str: String =>
      Try(BuildState.valueOf(str)).toEither.left.map(_.getMessage)
    }
    // key, url and state are all required. Any other fields in the body are ignored.
    implicit val decodeMinimalBuildEvent: Decoder[MinimalBuildEvent] = (c: io.circe.HCursor) =>
      for {
        key <- c.downField("key").as[String]
        url <- c.downField("url").as[String]
        state <- c.downField("state").as[BuildState]
      } yield {
        new MinimalBuildEvent(commitId, key, url, state)
      }

    parse(new String(reqBody)) match {
      // Ignore requests with non-JSON bodies.
      case Left(failure) =>
        debug(s"Body of build event request was not JSON: ${failure.getMessage}")
        None
      case Right(json) =>
        // Valid JSON that is not an object, e.g. an array, is rejected here with its own log
        // message.
        if (!json.isObject) {
          // Ignore requests whose JSON body is not an object.
          debug("Body of build event request was not a JSON object")
          None
        } else {
          json.as[MinimalBuildEvent] match {
            // Bodies that don't have the expected structure are ignored.
            case Left(decodingFailure) =>
              debug(s"Failed to parse build event: ${decodingFailure.getMessage}")
              None
            case Right(event) => Some(event)
          }
        }
    }
  }

}
