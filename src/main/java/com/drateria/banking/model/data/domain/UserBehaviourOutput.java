package com.drateria.banking.model.data.domain;

import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationResponse;

/**
 * Immutable copy of one user-behaviour result: answer, confidence, score, resolve type and error
 * details. fromResult copies the SDK's UserBehaviourResult field by field, so callers such as the
 * identity token hold plain values instead of SDK types.
 */
public class UserBehaviourOutput {

    public final int answer;
    public final String answerConfidence;
    public final double score;
    public final String resolveType;
    public final String errorMessage;
    public final String errorCausedBy;

    public UserBehaviourOutput(int answer,
                               String answerConfidence,
                               double score,
                               String resolveType,
                               String errorMessage,
                               String errorCausedBy) {
        this.answer = answer;
        this.answerConfidence = answerConfidence;
        this.score = score;
        this.resolveType = resolveType;
        this.errorMessage = errorMessage;
        this.errorCausedBy = errorCausedBy;
    }

    public static UserBehaviourOutput fromResult(DrateRiaAuthenticationResponse.UserBehaviourResult in) {

        // A missing result stays missing: null in gives null out rather than an empty output.
        if (in == null) return null;
        return new UserBehaviourOutput(in.answer,
                in.answerConfidence,
                in.score,
                in.resolveType,
                in.errorMessage,
                in.errorCausedBy);
    }
}
