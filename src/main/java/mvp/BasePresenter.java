/*
 * Declares the one teardown call that every presenter must provide: detachView.
 */
package mvp;

/**
 * The presenter side of a screen. BaseMvpActivity detaches its presenter in onDestroy, so a
 * presenter drops its view and stops delivering results there.
 */
public interface BasePresenter {
    void detachView();
}
