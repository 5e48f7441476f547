/*
 * Logs the userOptId request parameter at info level whenever previewCustomInvoke is called, and
 * leaves the response untouched.
 */
package kd.eafc.fr.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class EafcWaterMaskAttachmentAction{
    private static final Log logger = LogFactory.getLog(EafcWaterMaskAttachmentAction.class);
    public void previewCustomInvoke(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A null, empty or whitespace-only parameter is logged as the literal text no parameter.
        String httpUser = StringUtils.isBlank(request.getParameter("userOptId")) ? "no parameter" : request.getParameter("userOptId");
        logger.info(httpUser);
    }
}
