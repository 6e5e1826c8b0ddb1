package com.drateria.mobilesdk.presenter;

import com.drateria.mobilesdk.view.ui.IBaseView;

/**
 * Base of the presenters: holds the view they drive and resolves strings through its context.
 */
public abstract class BaseAbstractPresenter<T extends IBaseView> {

    protected T presentedView;

    public T getView() {
        return presentedView;
    }

    public void setView(T view) {
        presentedView = view;
    }

    /**
     * This only works while a view is set. After setView(null) the lookup dereferences a null
     * view.
     */
    protected String getResourceString(int resourceId, Object... formatArgs) {
        return presentedView.getViewContext().getString(resourceId, formatArgs);
    }
}
