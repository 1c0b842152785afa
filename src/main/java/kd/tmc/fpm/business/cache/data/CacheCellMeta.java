package kd.tmc.fpm.business.cache.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import lombok.Getter;
import lombok.Setter;

/**
 * The layout of the drawn sheet: header trees, where the data block starts (rowOffSet, colOffSet) and ends (maxRow,
 * maxCol, inclusive), the page members, rows hidden on drawing, and per data row the columns holding a value.
 */
@Getter
@Setter
public class CacheCellMeta implements Serializable {

    private ReportCalcTree rowDimTree = new ReportCalcTree();
    private ReportCalcTree colDimTree = new ReportCalcTree();
    private int rowOffSet;
    private int colOffSet;
    private int maxRow;
    private int maxCol;
    private List<ReportCalcVal> pageCalcValList = new ArrayList<>();
    private Set<Integer> hideRowSet = new LinkedHashSet<>();
    private Map<Integer, List<Integer>> rowNonEmptyValMap = new HashMap<>();
    /** Total rows of a detail report. */
    private Set<Integer> totalRowSet = new LinkedHashSet<>();
}
