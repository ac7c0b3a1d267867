/*
 * Serializable response envelope that pairs status fields with an array of JSONApp entries; it
 * holds data only, with each field exposed through a plain getter and setter. The status constants
 * give callers named values to compare against messageStatusCode.
 */
package br.com.velnorex.mobile.sls.framework.display;

import java.util.List;

public class JSONDownloader implements java.io.Serializable {
    private static final long serialVersionUID = -4560611280658774192L;

    /**
     * Each constant is a new Integer object, so compare codes with equals: == between this 200 and
     * another Integer holding 200 is false, because new Integer never returns a cached instance.
     */
    public static Integer RESULT_OK_200 = new Integer(200);
    public static Integer RESULT_OK_201 = new Integer(201);
    public static Integer RESULT_BAD_400 = new Integer(400);
    public static Integer RESULT_INVALID_TOKEN_401 = new Integer(401);
    public static Integer RESULT_NOT_FOUND_404 = new Integer(404);
    public static Integer RESULT_NOT_AVALIABLE = new Integer(501);
    public static Integer RESULT_LINCK_IMEI = new Integer(601);

    private String messageText;
    private Integer messageStatusCode;
    /**
     * Integer wrappers here and below are null when unset, so unboxing an absent size or id throws
     * NullPointerException.
     */
    private Integer messageReturnSize;
    private List<String> messageErros;
    private Integer idObject;
    private Integer idRelative;
    private String action;
    /**
     * The array is stored and returned without copying, so changes made to the getter's result
     * show up in this object.
     */
    private JSONApp[] apps;

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public Integer getMessageStatusCode() {
        return messageStatusCode;
    }

    public void setMessageStatusCode(Integer messageStatusCode) {
        this.messageStatusCode = messageStatusCode;
    }

    public Integer getMessageReturnSize() {
        return messageReturnSize;
    }

    public void setMessageReturnSize(Integer messageReturnSize) {
        this.messageReturnSize = messageReturnSize;
    }

    public List<String> getMessageErros() {
        return messageErros;
    }

    public void setMessageErros(List<String> messageErros) {
        this.messageErros = messageErros;
    }

    public Integer getIdObject() {
        return idObject;
    }

    public void setIdObject(Integer idObject) {
        this.idObject = idObject;
    }

    public Integer getIdRelative() {
        return idRelative;
    }

    public void setIdRelative(Integer idRelative) {
        this.idRelative = idRelative;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public JSONApp[] getApps() {
        return apps;
    }

    public void setApps(JSONApp[] apps) {
        this.apps = apps;
    }

}
