package kd.tmc.fpm.business.cache.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.spread.widget.core.Cell;
import lombok.Getter;
import lombok.Setter;

/**
 * A sheet cell as the page keeps it: the report data row it shows (dataId, a Long, null when none yet; on the sum
 * plan page the List&lt;Long&gt; of the data rows its amount adds up), the dimension members
 * it stands for (dimension id to member id), the source bills of its amount and whether it was edited since loading.
 */
@Getter
@Setter
public class CacheCell extends Cell {

    private Object dataId;
    private Map<Long, Object> dimMemberMap = new LinkedHashMap<>();
    private List<Long> sourceIdList = new ArrayList<>();
    private boolean dirty;

    public CacheCell() {
    }

    public CacheCell(int row, int col, Object value) {
        super(row, col, value);
    }
}
