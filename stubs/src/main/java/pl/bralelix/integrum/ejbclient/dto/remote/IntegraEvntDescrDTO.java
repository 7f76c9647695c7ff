// Stand-in for the app server's client API: an event text (by language, code and long flag).
package pl.bralelix.integrum.ejbclient.dto.remote;

import java.io.Serializable;

public class IntegraEvntDescrDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String lang;
    private int code;
    private boolean longDesc;
    private int class1;
    private int type1;
    private int type2;
    private String text;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isLongDesc() {
        return longDesc;
    }

    public void setLongDesc(boolean longDesc) {
        this.longDesc = longDesc;
    }

    public int getClass1() {
        return class1;
    }

    public void setClass1(int class1) {
        this.class1 = class1;
    }

    public int getType1() {
        return type1;
    }

    public void setType1(int type1) {
        this.type1 = type1;
    }

    public int getType2() {
        return type2;
    }

    public void setType2(int type2) {
        this.type2 = type2;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "IntegraEvntDescrDTO{id=" + id
                + ", lang=" + (lang == null ? "null" : "'" + lang + "'")
                + ", code=" + code
                + ", longDesc=" + longDesc
                + ", class1=" + class1
                + ", type1=" + type1
                + ", type2=" + type2
                + ", text=" + (text == null ? "null" : "'" + text + "'") + "}";
    }
}
