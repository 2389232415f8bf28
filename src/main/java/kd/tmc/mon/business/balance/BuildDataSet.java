/*
 * Turns the balances returned by the balance model into a dataset. Ids are Long, the balance a
 * BigDecimal and the date a Date, as in the bank balance query, so that AccountMoneyService can
 * rename the columns and union the result with bank balance rows.
 */
package kd.tmc.mon.business.balance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.ext.tmc.balancemodel.BalanceValue;

public class BuildDataSet {

    private static final String[] FIELDS = { "fcurrencyname", "forgname", "forgid", "frptbanktype", "facctid",
        "facctnumber", "facctstyle", "faccttype", "facctpurpose", "fbalance", "fstartdate", "fcurrencyid" };

    private static final DataType[] DATA_TYPES =
        { DataType.StringType, DataType.StringType, DataType.LongType, DataType.StringType, DataType.LongType,
            DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.BigDecimalType, DataType.DateType, DataType.LongType };

    /** 余额模型数据转为数据集 */
    public DataSet buildBalanceDataSet(List<BalanceValue> values) {
        List<Object[]> rows = new ArrayList<>();
        for (BalanceValue value : values) {
            rows.add(new Object[] {value.getCurrencyName(), value.getOrgName(), value.getOrgId(),
                value.getBankType(), value.getAcctId(), value.getAcctNumber(), value.getAcctStyle(),
                value.getAcctType(), value.getAcctPurpose(), value.getBalance(), value.getDate(),
                value.getCurrencyId()});
        }
        return Algo.create("BuildDataSet").createDataSet(rows, RowMetaFactory.createRowMeta(FIELDS, DATA_TYPES));
    }
}
