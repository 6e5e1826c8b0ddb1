/*
 * Nine stage values; declaration order fixes each ordinal and compareTo result.
 */
package com.drateria.mobilesdk.model.data.domain.datamodel;

/**
 * Authentication session stage codes.
 */
public enum SessionStatus {
	OPPORTUNITY,
	CREATED,
	AUTHENTICATING,
	AUTHENTICATED,
	FAILED,
	TIMEOUT,
	COMPLETED,
	CANCELED,
	TERMINATED
}
