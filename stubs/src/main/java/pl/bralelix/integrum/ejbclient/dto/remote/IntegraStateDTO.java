// Stand-in for the app server's client API: the state row of a panel (online status, status code, LEDs, version).
package pl.bralelix.integrum.ejbclient.dto.remote;

import java.io.Serializable;
import java.util.Date;

public class IntegraStateDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer idIntegra;
    private short onlineStatus;
    private short statusCode;
    private Date dloadTime;
    private short stateAlarm;
    private short stateTrouble;
    private short stateArm;
    private short stateService;
    private int progress;
    private boolean plus;
    private int type;
    private int version;
    private String versionDate;
    private boolean versionNotsupported;
    private boolean settingsNotFlashed;

    public IntegraStateDTO() {
    }

    public IntegraStateDTO(Integer idIntegra) {
        this.idIntegra = idIntegra;
    }

    public Integer getIdIntegra() {
        return idIntegra;
    }

    public void setIdIntegra(Integer idIntegra) {
        this.idIntegra = idIntegra;
    }

    public short isOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(short onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public short getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(short statusCode) {
        this.statusCode = statusCode;
    }

    public Date getDloadTime() {
        return dloadTime;
    }

    public void setDloadTime(Date dloadTime) {
        this.dloadTime = dloadTime;
    }

    public short getStateAlarm() {
        return stateAlarm;
    }

    public void setStateAlarm(short stateAlarm) {
        this.stateAlarm = stateAlarm;
    }

    public short getStateTrouble() {
        return stateTrouble;
    }

    public void setStateTrouble(short stateTrouble) {
        this.stateTrouble = stateTrouble;
    }

    public short getStateArm() {
        return stateArm;
    }

    public void setStateArm(short stateArm) {
        this.stateArm = stateArm;
    }

    public short getStateService() {
        return stateService;
    }

    public void setStateService(short stateService) {
        this.stateService = stateService;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isPlus() {
        return plus;
    }

    public void setPlus(boolean plus) {
        this.plus = plus;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getVersionDate() {
        return versionDate;
    }

    public void setVersionDate(String versionDate) {
        this.versionDate = versionDate;
    }

    public boolean isVersionNotsupported() {
        return versionNotsupported;
    }

    public void setVersionNotsupported(boolean versionNotsupported) {
        this.versionNotsupported = versionNotsupported;
    }

    public boolean isSettingsNotFlashed() {
        return settingsNotFlashed;
    }

    public void setSettingsNotFlashed(boolean settingsNotFlashed) {
        this.settingsNotFlashed = settingsNotFlashed;
    }

    @Override
    public String toString() {
        return "IntegraStateDTO{idIntegra=" + idIntegra
                + ", onlineStatus=" + onlineStatus
                + ", statusCode=" + statusCode
                + ", dloadTime=" + dloadTime
                + ", stateAlarm=" + stateAlarm
                + ", stateTrouble=" + stateTrouble
                + ", stateArm=" + stateArm
                + ", stateService=" + stateService
                + ", progress=" + progress
                + ", plus=" + plus
                + ", type=" + type
                + ", version=" + version
                + ", versionDate=" + (versionDate == null ? "null" : "'" + versionDate + "'")
                + ", versionNotsupported=" + versionNotsupported
                + ", settingsNotFlashed=" + settingsNotFlashed + "}";
    }
}
