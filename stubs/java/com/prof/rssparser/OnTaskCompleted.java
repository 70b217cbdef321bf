// Stand-in for the RSS library com.prof.rssparser (served by no registry): the callback that
// Parser.onFinish takes, with only the members MeteoFragment and WindReceiver use.
package com.prof.rssparser;

import java.util.List;

public interface OnTaskCompleted {
    void onTaskCompleted(List<Article> list);

    void onError(Exception e);
}
