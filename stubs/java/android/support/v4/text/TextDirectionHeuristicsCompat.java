// Stand-in for the support library's android.support.v4.text.TextDirectionHeuristicsCompat:
// hands on to the framework's android.text.TextDirectionHeuristics, which does the work.
package android.support.v4.text;

import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;

public final class TextDirectionHeuristicsCompat {
    public static final TextDirectionHeuristic FIRSTSTRONG_LTR = TextDirectionHeuristics.FIRSTSTRONG_LTR;

    private TextDirectionHeuristicsCompat() {
    }
}
