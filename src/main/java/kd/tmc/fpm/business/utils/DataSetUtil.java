/*
 * Small helpers for kd.bos algo data sets: one closes a data set if it is not null, and one builds
 * a data set in memory from column names, column types and value rows that are all given in the
 * same order.
 */
package kd.tmc.fpm.business.utils;

import java.util.Collection;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * 数据集帮助类
 */
public class DataSetUtil {

    /**
     * 关闭数据集，为空时不处理
     */
    public static void closeDataSet(DataSet dataSet) {
        if (dataSet != null) {
            dataSet.close();
        }
    }

    /**
     * 由值行构造数据集
     *
     * @param algoKey 数据集的 algo key
     * @param fields  列名
     * @param types   列类型，与列名按位置对应
     * @param rows    值行，与列按位置对应
     */
    public static DataSet createRow(String algoKey, String[] fields, DataType[] types, Collection<Object[]> rows) {
        Field[] columns = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // types must have at least as many elements as fields, because each column takes its
            // type from the same index.
            columns[i] = new Field(fields[i], types[i]);
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(columns));
        for (Object[] row : rows) {
            // Each row's values are matched to columns by position, so row[i] fills the column
            // fields[i].
            builder.append(row);
        }
        return builder.build();
    }
}
