/*
 * Minimal Apache HttpClient Cookie. It holds a name and value, plus a domain, path, expiry and an
 * extra original date that are set through setters. The other Cookie attributes have no setters,
 * so they keep their default values.
 */
package unnamed;

import java.util.Date;

import org.apache.http.cookie.Cookie;

public class CustomCookie implements Cookie {
    private static final String TAG = "CustomCookie";

    /**
     * No method changes these three flags, so the cookie always reports itself as non-persistent,
     * non-secure and not expired.
     */
    private boolean isPersistent = false;
    private boolean isSecure = false;
    private boolean isExpired = false;

    private String name;
    private String value;
    private String domain;
    private String path;
    /**
     * comment, commentURL and ports stay null and version stays 0, as nothing in this class
     * assigns them.
     */
    private String comment;
    private String commentURL;
    private Date expiryDate;
    private Date originalDate;
    private int version;
    private int[] ports;

    public CustomCookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Date getOriginalDate() {
        return originalDate;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setExpiryDate(Date expiry) {
        this.expiryDate = expiry;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * originalDate is extra to the Cookie interface; only this setter and getOriginalDate touch
     * it.
     */
    public void setOriginalDate(Date date) {
        this.originalDate = date;
    }


    @Override
    public String getComment() {
        return comment;
    }

    public String getCommentURL() {
        return commentURL;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public Date getExpiryDate() {
        return expiryDate;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPath() {
        return path;
    }

    public int[] getPorts() {
        return ports;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public int getVersion() {
        return version;
    }


    /**
     * Returns the stored flag without comparing the given date against expiryDate.
     */
    @Override
    public boolean isExpired(Date date) {
        return isExpired;
    }

    @Override
    public boolean isPersistent() {
        return isPersistent;
    }

    @Override
    public boolean isSecure() {
        return isSecure;
    }


}
