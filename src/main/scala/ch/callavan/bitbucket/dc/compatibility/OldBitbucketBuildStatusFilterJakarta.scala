/*
 * Servlet filter for the Jakarta API. It lets the rest of the chain handle a build status request
 * first, recording each body byte as downstream code reads it. Afterwards it takes the commit id
 * from the last URI segment and passes id and body to processRequest.
 */
package ch.callavan.bitbucket.dc.compatibility

import jakarta.servlet._
import jakarta.servlet.http.{HttpServletRequest, HttpServletRequestWrapper}
import java.io.ByteArrayOutputStream

class OldBitbucketBuildStatusFilterJakarta(receiver: OldBitbucketBuildStatusReceiver)
  extends OldBitbucketBuildStatusFilter(receiver) with Filter {

  def init(filterConfig: FilterConfig): Unit = {}

  def destroy(): Unit = {}

  override def doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain): Unit = {

    val httpRequest = request.asInstanceOf[HttpServletRequest]

    // The chain runs before parsing, so the body is only what downstream consumed; if nothing
    // reads it, the bytes are empty and the request is ignored.
    val bodyReq = handleRequestAndCopyBody(response, chain, httpRequest)

    // For example, a URI ending in /commits/abc gives abc, and so does /commits/abc/, since split
    // drops trailing empty segments.
    val commitId = httpRequest.getRequestURI.split("/").last

    processRequest(commitId, bodyReq)
  }

  private def handleRequestAndCopyBody(response: ServletResponse, chain: FilterChain, httpRequest: HttpServletRequest) = {
    val requestContent: RequestBodyCopy = new RequestBodyCopy(httpRequest.getInputStream)

    chain.doFilter(new HttpServletRequestWrapper(httpRequest) {
      override def getInputStream: ServletInputStream = requestContent
    }, response)

    requestContent.requestBody
  }

  private class RequestBodyCopy(original: ServletInputStream) extends ServletInputStream {

    private val copy: ByteArrayOutputStream = new ByteArrayOutputStream()

    def isFinished: Boolean = ???

    def isReady: Boolean = ???

    def setReadListener(readListener: ReadListener): Unit = ???

    override def read(): Int = {
      val r = original.read
      // The value -1 marks end of stream and is not copied.
      if (r > -1) copy.write(r)
      r
    }

    override def read(b: Array[Byte], off: Int, len: Int): Int = {
      val read = original.read(b, off, len)
      if (read > -1) copy.write(b, off, read)
      read
    }

    def requestBody: Array[Byte] = copy.toByteArray
  }


}
