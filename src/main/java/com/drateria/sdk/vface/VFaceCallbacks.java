/*
 * Implements ResponseCallbacks by delegating to two Command objects. Success passes the template
 * bytes to the success command. Failure resolves the int code to a FailureCallbackReason, null for
 * unknown codes, and passes it to the failure command.
 */
package com.drateria.sdk.vface;

public class VFaceCallbacks implements ResponseCallbacks {

	public interface Command {
		void execute( Object param );
	};

	public Command onSuccessCommand;
	public Command onFailedCommand;

	public VFaceCallbacks(Command onSuccess, Command onFailed) {
		onSuccessCommand = onSuccess;
		onFailedCommand = onFailed;
	}

	@Override
	public void onFailure(int error) {
        FailureCallbackReason reason = FailureCallbackReason.resolve( error );
        onFailure( reason );
	}

	private void onFailure(FailureCallbackReason reason) {
        onFailedCommand.execute( reason );
    }

	@Override
	public void onSuccess(byte[] template) {
		onSuccessCommand.execute( template );
	}

}
