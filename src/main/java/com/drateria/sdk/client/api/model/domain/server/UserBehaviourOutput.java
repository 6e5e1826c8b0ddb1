package com.drateria.sdk.client.api.model.domain.server;

// ubaOutput = [answer, answerConfidence, resolveType, score, errorMessage, errorCausedBy]
public class UserBehaviourOutput {
    /**
     * Fields follow the ubaOutput order: answer, answerConfidence, resolveType, score,
     * errorMessage, errorCausedBy.
     */
    public int answer;
    public String answerConfidence;
    public String resolveType;
    public double score;
    public String errorMessage;
    public String errorCausedBy;
}
