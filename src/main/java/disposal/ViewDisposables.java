package disposal;

import java.util.ArrayList;

/**
 * The disposables registered on one view, kept under its tag.
 */
public final class ViewDisposables {
    public final ArrayList<Disposable> disposables = new ArrayList<>();
}
