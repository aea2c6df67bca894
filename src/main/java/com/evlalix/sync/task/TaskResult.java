/*
 * Holds one task's outcome, filled by BaseTask and sent as Message.obj: a name and data from the
 * task's constructor, a success flag, a result object and an optional message.
 */
package com.evlalix.sync.task;

public class TaskResult {
    private String name = null;
    private Object data = null;
    private boolean success = true;
    private Object resultObject = null;
    /**
     * Starts empty; fail() replaces it only when given non-empty text, so a failure without text
     * leaves it "".
     */
    private String message = "";
    
    public String getMessage() {
        return message;
    }
    public void setSuccess(Boolean success) {
        this.success = success;
    }
    public void setData(Object data) {
        this.data = data;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public String getName() {
        return name;
    }
    public void setResultObject(Object resultObject) {
        this.resultObject = resultObject;
    }
    public void setName(String name) {
        this.name = name;
    }
    public Object getResultObject() {
        return resultObject;
    }
    
}
