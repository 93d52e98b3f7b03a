/*
 * Plain mutable holder with no logic of its own. TaskDao.queryTaskResult fills it from the stored
 * task record, and AsyncTaskNotifier copies each field into the map it pushes to the notify
 * target.
 */
package kd.ai.aicc.core;

/**
 * Result of a task as returned to the caller or pushed to it. status holds a TaskStatusEnum
 * value; stream results carry their sequence number.
 */
public class TaskResult {

    private long id;

    private String errCode;

    private String errMsg;

    /**
     * Holds an enum constant's name such as SUCCESS, because TaskDao stores getValue(), which is
     * name().
     */
    private String status;

    private String result;

    private boolean stream;

    /**
     * TaskDao.queryTaskResult never sets this, so results read back from storage carry 0 here.
     */
    private int streamSeqNO;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public int getStreamSeqNO() {
        return streamSeqNO;
    }

    public void setStreamSeqNO(int streamSeqNO) {
        this.streamSeqNO = streamSeqNO;
    }
}
