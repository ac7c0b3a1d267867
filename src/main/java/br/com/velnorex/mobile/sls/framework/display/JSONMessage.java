/*
 * Serializable response envelope with the same status fields and codes as JSONDownloader, plus
 * payload slots for a user, accounts, contacts, opportunities, app versions, schedules and generic
 * lists. It holds data only: each field has a plain getter and setter. The arrays and lists are
 * stored and returned without copies, so a caller holding one sees later changes made through
 * another reference.
 */
package br.com.velnorex.mobile.sls.framework.display;

import java.util.List;
import java.util.Map;

public class JSONMessage implements java.io.Serializable {
    private static final long serialVersionUID = -7175746406882484040L;

    /**
     * These have the same values as the JSONDownloader constants but are separate objects, so
     * compare codes with equals rather than == against either class.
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
     * Unset Integer fields are null; unboxing this size, idObject or idRelative without a null
     * check throws NullPointerException.
     */
    private Integer messageReturnSize;
    private List<String> messageErros;
    private JSONUser user;
    private JSONAccount[] accounts;
    private JSONContact[] contacts;
    private JSONOpportunity[] opportunities;
    /**
     * Holds JSONApp entries, the same type that JSONDownloader keeps under apps.
     */
    private JSONApp[] versions;
    private JSONSchedule[] schedules;
    /**
     * Each list element maps a key to a list of string-to-string maps; for example, one element
     * could map "k" to two rows, {"a":"1"} and {"a":"2"}.
     */
    private List<Map<String, List<Map<String, String>>>> lists;
    private Integer idObject;
    private Integer idRelative;
    private String action;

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

    public JSONAccount[] getAccounts() {
        return accounts;
    }

    public void setAccounts(JSONAccount[] accounts) {
        this.accounts = accounts;
    }

    public JSONContact[] getContacts() {
        return contacts;
    }

    public void setContacts(JSONContact[] contacts) {
        this.contacts = contacts;
    }

    public JSONOpportunity[] getOpportunities() {
        return opportunities;
    }

    public void setOpportunities(JSONOpportunity[] opportunities) {
        this.opportunities = opportunities;
    }

    public JSONSchedule[] getSchedules() {
        return schedules;
    }

    public void setSchedules(JSONSchedule[] schedules) {
        this.schedules = schedules;
    }

    public JSONApp[] getVersions() {
        return versions;
    }

    public void setVersions(JSONApp[] versions) {
        this.versions = versions;
    }

    public List<Map<String, List<Map<String, String>>>> getLists() {
        return lists;
    }

    public void setLists(List<Map<String, List<Map<String, String>>>> lists) {
        this.lists = lists;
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

    public JSONUser getUser() {
        return user;
    }

    public void setUser(JSONUser user) {
        this.user = user;
    }
}
