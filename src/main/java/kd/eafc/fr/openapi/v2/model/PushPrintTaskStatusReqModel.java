/*
 * Request body that pushes the state of a print job: the job id, a status code, an optional
 * message and one FileInfo per printed file with its own name, status and message. files starts as
 * an empty list and setFiles turns null into a new empty list, so after construction or any
 * setFiles call getFiles returns a list rather than null.
 */
package kd.eafc.fr.openapi.v2.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class PushPrintTaskStatusReqModel implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiParam(value = "打印任务编号", required = true)
    private String jobId;

    /**
     * A plain string: nothing here checks it against the listed codes, and any value is stored.
     */
    @ApiParam(value = "任务状态:0 待打印 1 打印中 3 已完成", required = true)
    private String status;

    @ApiParam("任务说明")
    private String message;

    @ApiParam("文件打印结果")
    private List<FileInfo> files = new ArrayList<>();

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<FileInfo> getFiles() {
        return files;
    }

    public void setFiles(List<FileInfo> files) {
        // A non-null list is kept as the same instance, so later changes the caller makes to it
        // show here.
        this.files = files == null ? new ArrayList<>() : files;
    }

    @Override
    public String toString() {
        // files prints through List.toString, which calls each FileInfo's toString in turn.
        return "PushPrintTaskStatusReqModel{jobId=" + jobId + ", status=" + status + ", message=" + message
                + ", files=" + files + "}";
    }

    /**
     * Result for one file inside the push; its status is a separate free string and can differ
     * from the job status.
     */
    @ApiModel
    public static class FileInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        @ApiParam(value = "文件名", required = true)
        private String name;

        @ApiParam(value = "文件状态", required = true)
        private String status;

        @ApiParam("文件说明")
        private String message;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return "FileInfo{name=" + name + ", status=" + status + ", message=" + message + "}";
        }
    }
}
