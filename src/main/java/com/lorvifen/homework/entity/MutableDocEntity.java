/*
 * Holds text snippets and one int flag parsed from JSON under short keys, and saveDoc copies them
 * into preferences in one chained write. The public static strings are the preference keys, one
 * per field, so a saved value is found by that key rather than by its JSON key.
 */
package com.lorvifen.homework.entity;

import com.google.gson.annotations.SerializedName;
import unnamed.PrefsHelper;

public class MutableDocEntity {

    @SerializedName("1v1")
    private String tutorial;
    @SerializedName("help")
    private String helpOnline;
    @SerializedName("help_i")
    private String helpImmediately;
    @SerializedName("help_s")
    private String helpStudent;
    @SerializedName("help_t")
    private String helpTeacher;
    @SerializedName("pay")
    private String pay;
    @SerializedName("post_i")
    private String posImmediately;
    @SerializedName("post_t")
    private String posTeacher;
    /**
     * Int flag; when disable_pop_window is absent it stays 0, and saveDoc stores that 0.
     */
    @SerializedName("disable_pop_window")
    private int disablePopwindown;

    /**
     * Preference keys used by saveDoc; they are public and not final, so reassigning one changes
     * where saveDoc writes that value.
     */
    public static String DOC_ONLINE = "DOC_ONLINE";
    public static String DOC_TUTORIAL = "DOC_TUTORIAL";
    public static String DOC_SEEK_HELP_IMMED = "DOC_SEEK_HELP_IMMED";
    public static String DOC_SEEK_HELP_STUD = "DOC_SEEK_HELP_STUD";
    public static String DOC_SEEK_HELP_TEACH = "DOC_SEEK_HELP_TEACH";
    public static String DOC_PAY = "DOC_PAY";
    public static String DOC_POST_IMMED = "DOC_POST_IMMED";
    public static String DOC_POST_TEACH = "DOC_POST_TEACH";
    public static String DISABLE_POP_WINDOW = "DISABLE_POP_WINDOW";

    public int getDisablePopwindow() {
        return this.disablePopwindown;
    }

    public String getHelpImmediately() {
        return this.helpImmediately;
    }

    public String getHelpOnline() {
        return this.helpOnline;
    }

    public String getHelpStudent() {
        return this.helpStudent;
    }

    public String getHelpTeacher() {
        return this.helpTeacher;
    }

    public String getPay() {
        return this.pay;
    }

    public String getPosImmediately() {
        return this.posImmediately;
    }

    public String getPosTeacher() {
        return this.posTeacher;
    }

    public String getTutorial() {
        return this.tutorial;
    }

    /**
     * Each putFirst call returns the helper so the nine writes chain, ending in one commit call.
     * The pairs are fixed: tutorial goes to DOC_TUTORIAL, helpOnline to DOC_ONLINE,
     * helpImmediately to DOC_SEEK_HELP_IMMED, and so on; null fields are handed over unchanged.
     */
    public void saveDoc() {
        PrefsHelper.getInstance().putFirstString(DOC_TUTORIAL, getTutorial()).putFirstString(DOC_ONLINE, getHelpOnline()).putFirstString(DOC_SEEK_HELP_IMMED, getHelpImmediately()).putFirstString(DOC_SEEK_HELP_STUD, getHelpStudent()).putFirstString(DOC_SEEK_HELP_TEACH, getHelpTeacher()).putFirstString(DOC_PAY, getPay()).putFirstString(DOC_POST_IMMED, getPosImmediately()).putFirstString(DOC_POST_TEACH, getPosTeacher()).putFirstInt(DISABLE_POP_WINDOW, getDisablePopwindow()).commit();
    }

    /**
     * Sets the flag that saveDoc writes under DISABLE_POP_WINDOW.
     */
    public void setDisablePopwindow(int disablePopwindown) {
        this.disablePopwindown = disablePopwindown;
    }

    public void setHelpImmediately(String helpImmediately) {
        this.helpImmediately = helpImmediately;
    }

    public void setHelpOnline(String helpOnline) {
        this.helpOnline = helpOnline;
    }

    public void setHelpStudent(String helpStudent) {
        this.helpStudent = helpStudent;
    }

    public void setHelpTeacher(String helpTeacher) {
        this.helpTeacher = helpTeacher;
    }

    public void setPay(String pay) {
        this.pay = pay;
    }

    public void setPosImmediately(String posImmediately) {
        this.posImmediately = posImmediately;
    }

    public void setPosTeacher(String posTeacher) {
        this.posTeacher = posTeacher;
    }

    public void setTutorial(String tutorial) {
        this.tutorial = tutorial;
    }
}
