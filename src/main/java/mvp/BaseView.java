package mvp;

/**
 * The view side of a screen (BaseMvpActivity implements it). What a view receives is declared by
 * the callback interface the screen also implements, e.g. UpgradeCallback.
 */
public interface BaseView {
}
