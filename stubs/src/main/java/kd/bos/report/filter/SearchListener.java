// Stand-in for the host platform's report search listener (kd.bos): hears a search on the report filter.
package kd.bos.report.filter;

import kd.bos.report.events.SearchEvent;

public interface SearchListener {

    void search(SearchEvent event);
}
