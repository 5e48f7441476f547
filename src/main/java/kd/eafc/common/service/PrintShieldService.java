/*
 * Hands a print job, made of a job id plus the addresses of the PDFs to print, to the print client
 * after logging it. Each instance carries exactly one job.
 */
package kd.eafc.common.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.standin.print.PrintClient;

/**
 * 打印盾：把打印任务（任务号 + 待打印 PDF 地址）交给打印客户端
 */
public class PrintShieldService {
    private static final Log log = LogFactory.getLog(PrintShieldService.class);

    private final String jobId;

    private final List<String> fileUrls;

    public PrintShieldService(String jobId, List<String> fileUrls) {
        this.jobId = jobId;
        // The list is copied, so later changes to the caller's list do not alter the job.
        this.fileUrls = new ArrayList<>(fileUrls);
    }

    public void print() {
        log.info("打印任务{}交给打印客户端，文件：{}", jobId, fileUrls);
        PrintClient.receive(jobId, fileUrls);
    }
}
