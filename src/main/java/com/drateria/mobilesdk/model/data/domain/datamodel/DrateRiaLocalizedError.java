/*
 * Carries an HTTP status, an SDK error code, a description and a localized message as a Throwable
 * whose fields can be changed through setters. Only code in this package can create one, because
 * the constructor is package-private.
 */
package com.drateria.mobilesdk.model.data.domain.datamodel;

public class DrateRiaLocalizedError extends Throwable {

    private String description;
    private String localizedMessage;
    private Integer httpError;
    private Integer drateriaErrorCode;

    /**
     * Both codes are boxed Integers, so either may be null when absent.
     */
    DrateRiaLocalizedError(Integer httpError, Integer drateriaErrorCode, String description, String localizedMessage) {
        this.httpError = httpError;
        this.drateriaErrorCode = drateriaErrorCode;
        this.description = description;
        this.localizedMessage = localizedMessage;
    }

    public String getDescription() {
        return description;
    }

    public Integer getHttpError() {
        return httpError;
    }

    /**
     * Returns the stored field instead of Throwable's message. Throwable.toString calls this
     * method, so super.toString() in toString ends with the class name followed by this text.
     */
    @Override
    public String getLocalizedMessage() {
        return localizedMessage;
    }

    public Integer getDrateriaErrorCode() {
        return drateriaErrorCode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHttpError(Integer httpError) {
        this.httpError = httpError;
    }

    public void setLocalizedMessage(String localizedMessage) {
        this.localizedMessage = localizedMessage;
    }

    public void setDrateriaErrorCode(Integer drateriaErrorCode) {
        this.drateriaErrorCode = drateriaErrorCode;
    }

    @Override
    public String toString() {
        return "DrateRiaLocalizedError{" +
                "httpError=" + httpError +
                ", drateriaErrorCode=" + drateriaErrorCode +
                ", description='" + description + '\'' +
                ", localizedMessage='" + localizedMessage + '\'' +
                "} " + super.toString();
    }
}
