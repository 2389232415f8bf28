/*
 * Builds the data behind an account balance summary report. It picks the bank accounts that match
 * the user's filters and reads their balances from one of three sources: the bank journal, the
 * bank balance table, or a mix of both chosen per account by whether the account is directly
 * connected. getAcctIds supplies account ids to getQFilters, whose filters drive queryBalanceData.
 * That result passes through getDetailDataSet, which keeps each account's latest balance up to the
 * chosen date and converts it to the report currency. queryByCurrency or queryByOthers then
 * appends subtotal and grand-total rows and sorts the whole. Every dataset shares the seventeen
 * columns in FIELDS, so unions between sources and summary rows line up by name and type.
 */
package kd.tmc.mon.business.query;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.dataset.groupby.GroupByRow;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.tmc.balancemodel.BalanceValue;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.business.balance.BuildDataSet;
import kd.tmc.mon.common.helper.BaseDataHelper;
import kd.tmc.mon.common.helper.ExtendConfigHelper;

/**
 * Only static methods and constants, with no mutable state shared between calls; each call builds
 * its own datasets.
 */
public class AccountMoneyService {

    private static Log logger = LogFactory.getLog(AccountMoneyService.class);

    /**
     * Column names of the dataset built by createEmptyDataSet. They match, in order, the aliases
     * in both report field strings and in getSpecFieldDs, so an empty result has the same shape as
     * a filled one.
     */
    private static final String[] FIELDS = { "rankfield", "reportamt", "currency", "org", "orgid",
        "bank", "acctid", "openorg", "acctnumber", "accttype", "acctprop", "acctuser", "amount",
        "sort", "color", "bookdate", "cur" };

    /**
     * Parallel to FIELDS: index 0 rankfield is an integer, index 1 reportamt a decimal, and so on
     * up to index 16 cur, a long. The two arrays must keep the same length and order.
     */
    private static final DataType[] DATA_TYPES =
        { DataType.IntegerType, DataType.BigDecimalType, DataType.StringType, DataType.StringType,
            DataType.LongType, DataType.StringType, DataType.LongType, DataType.StringType,
            DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.BigDecimalType, DataType.StringType, DataType.StringType, DataType.DateType,
            DataType.LongType };

    /**
     * Selects journal rows under the shared column names. The constants rankfield 3, sort '1' and
     * color 0 mark each row as a detail line, and reportamt starts at 0.00 until getDetailDataSet
     * fills it with the converted amount.
     */
    private static final String BANK_JOURNAL_REPORT_FIELDS =
        "3 rankfield,0.00 reportamt,currency.name as currency,org.name as org,org.id as orgid,bankaccount.bank.bank_cate.name as bank,bankaccount.id as acctid,bankaccount.openorg.name as openorg,bankaccount.bankaccountnumber as acctnumber,bankaccount.acctstyle as accttype, bankaccount.accttype as acctprop,bankaccount.acctproperty.name as acctuser,amount,'1' sort,0 color,bookdate,currency.id as cur";

    /**
     * Same columns and constants as the journal string, but read from the bank balance table.
     * There the organization is company, the account is accountbank and bizdate is renamed
     * bookdate, so both sources can be unioned.
     */
    private static final String BANK_BALANCE_REPORT_FIELDS =
        "3 rankfield,0.00 reportamt,currency.name as currency,company.name as org,company.id as orgid,accountbank.bank.bank_cate.name as bank,accountbank.id as acctid,accountbank.openorg.name as openorg,accountbank.bankaccountnumber as acctnumber,accountbank.acctstyle as accttype, accountbank.accttype as acctprop,accountbank.acctproperty.name as acctuser,amount,'1' sort,0 color,bizdate as bookdate,currency.id as cur";

    /**
     * 根据筛选条件查询统计账户id (账户相关过滤条件)
     *
     * @param balanceCurrency
     *            币别
     * @param bankFi
     *            开户银行
     * @param acctPropFi
     *            账户属性
     * @param acctTypeFi
     *            账户类型
     * @param acctUserFi
     *            账户用途
     * @param orgFiList
     *            组织
     * @param statsInnerAcct
     *            是否统计内部账户
     * @return 账户id
     */
    public static List<Long> getAcctIds(DynamicObjectCollection balanceCurrency,
        DynamicObjectCollection bankFi, String acctPropFi, String acctTypeFi,
        DynamicObjectCollection acctUserFi, List<Long> orgFiList, boolean statsInnerAcct) {
        // The filters are combined in one query. Closed and virtual accounts are always excluded,
        // and each optional filter is added only when its input is non-empty.
        List<QFilter> acctFilters = new ArrayList<>();
        // Base-data filter for the given organizations on the bd_accountbanks entity.
        QFilter orgFilter =
            BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", orgFiList, true);
        acctFilters.add(orgFilter);
        acctFilters.add(new QFilter("acctstatus", "!=", "closed"));
        acctFilters.add(new QFilter("isvirtual", "=", "0"));
        if (EmptyUtil.isNoEmpty(balanceCurrency)) {
            // Only the ids of the selected currencies are used for matching.
            Long[] curIds = balanceCurrency.stream().map(e -> e.getLong("id"))
                .toArray(Long[]::new);
            acctFilters.add(new QFilter("currency.fbasedataid", "in", curIds));
        }
        if (EmptyUtil.isNoEmpty(bankFi)) {
            Long[] bankCateIds = bankFi.stream().map(e -> e.getLong("id")).toArray(Long[]::new);
            acctFilters.add(new QFilter("bank.bank_cate", "in", bankCateIds));
        }
        if (acctPropFi != null && !"".equals(acctPropFi)) {
            // The first character is dropped before splitting, so a value such as ',1,2' gives the
            // values '1' and '2'. Trailing empty pieces are discarded by split.
            String[] acctTypes = acctPropFi.substring(1).split(",");
            acctFilters.add(new QFilter("accttype", "in", acctTypes));
        }
        if (acctTypeFi != null && !"".equals(acctTypeFi)) {
            // Parsed the same way as acctPropFi, then matched against acctstyle.
            String[] accStyles = acctTypeFi.substring(1).split(",");
            acctFilters.add(new QFilter("acctstyle", "in", accStyles));
        }
        if (EmptyUtil.isNoEmpty(acctUserFi)) {
            Long[] ids = acctUserFi.stream().map(e -> e.getLong("id")).toArray(Long[]::new);
            acctFilters.add(new QFilter("acctproperty", "in", ids));
        }
        // Internal accounts are left out unless the caller asks to count them.
        if (!statsInnerAcct) {
            acctFilters.add(new QFilter("inneracct", "=", 0L));
        }
        // Row order is whatever the query returns; an empty list comes back when nothing matches.
        DynamicObjectCollection accts = QueryServiceHelper.query("am_accountbank",
            "id", acctFilters.toArray(new QFilter[0]));
        return accts.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
    }

    /** 查询条件 */
    public static QFilter[] getQFilters(String datasource, Date balanceDate,
        DynamicObjectCollection balanceCurrency, List<Long> orgIds, List<Long> acctIds) {
        // The bank balance table names its organization, date and account fields differently from
        // the journal, so the field names depend on datasource. Any value other than 'bankbalance'
        // gets the journal names. The date bound is inclusive with no lower limit, so every row up
        // to balanceDate is returned and getDetailDataSet later keeps only the latest.
        List<QFilter> qFilters = new ArrayList<>();
        if ("bankbalance".equals(datasource)) {
            qFilters.add(new QFilter("company", "in", orgIds));
            qFilters.add(new QFilter("bizdate", "<=", balanceDate));
            qFilters.add(new QFilter("accountbank", "in", acctIds));
        } else {
            qFilters.add(new QFilter("org", "in", orgIds));
            qFilters.add(new QFilter("bookdate", "<=", balanceDate));
            qFilters.add(new QFilter("bankaccount", "in", acctIds));
        }
        if (EmptyUtil.isNoEmpty(balanceCurrency)) {
            Long[] curIds = balanceCurrency.stream().map(e -> e.getLong("id"))
                .toArray(Long[]::new);
            // Added only when currencies were chosen; an empty selection leaves all currencies in.
            qFilters.add(new QFilter("currency", "in", curIds));
        }
        return qFilters.toArray(new QFilter[0]);
    }

    /** 银行日记账查询 */
    public static DataSet queryFromBankJournal(String fields, QFilter[] filters) {
        // fields is the select list, either just currency or a full report field string. The empty
        // order-by string leaves rows unordered; callers sort later.
        return QueryServiceHelper.queryDataSet("AccountMoneyService",
            "cas_accountbalance", fields, filters, "");
    }

    /** 银行余额表查询 */
    public static DataSet queryFromBankBalance(String fields, QFilter[] filters) {
        // Same as the journal query but against the bank balance table; the select list must use
        // that table's field names.
        return QueryServiceHelper.queryDataSet("AccountMoneyService",
            "bei_bankbalance", fields, filters, "");
    }

    /** 币别汇总表数据查询 */
    public static DataSet queryCurrencyData(String datasource, Date balanceDate,
        DynamicObjectCollection balanceCurrency, List<Long> orgIds, List<Long> acctIds) {
        // Stays null for an unknown datasource, and also for directconnacct when neither id list
        // ends up with entries.
        DataSet currencyData = null;
        switch (datasource) {
            case "bankjournal":
                QFilter[] jFilters = getQFilters(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
                currencyData = queryFromBankJournal("currency", jFilters);
                break;
            case "bankbalance":
                QFilter[] bFilters = getQFilters(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
                currencyData = queryFromBankBalance("currency", bFilters);
                break;
            case "directconnacct":
                // Reads the connection attributes of each selected account to decide which source
                // supplies its currency.
                DynamicObjectCollection acctColls = QueryServiceHelper.query(
                    "am_accountbank", "id,finorgtype,issetbankinterface",
                    new QFilter[] {new QFilter("id", "in", acctIds)});
                List<Long> directIds = new ArrayList<>();
                List<Long> noDirectIds = new ArrayList<>();
                for (DynamicObject acct : acctColls) {
                    Long id = acct.getLong("id");
                    String finorgtype = acct.getString("finorgtype");
                    boolean issetbankinterface = acct.getBoolean("issetbankinterface");
                    // An account counts as directly connected when finorgtype is '1' or '3', or
                    // when issetbankinterface is set. Every other account goes to the journal.
                    if ("1".equals(finorgtype)
                        || "3".equals(finorgtype) || issetbankinterface) {
                        directIds.add(id);
                    } else {
                        noDirectIds.add(id);
                    }
                }
                // 银企直连之外的账户取银行日记账数据
                DataSet journal = null;
                if (EmptyUtil.isNoEmpty(noDirectIds)) {
                    QFilter[] journalFilter =
                        getQFilters("bankjournal", balanceDate, balanceCurrency, orgIds, noDirectIds);
                    journal = queryFromBankJournal("currency", journalFilter);
                }
                // 银企直连账户取银行余额数据
                DataSet balance = null;
                if (EmptyUtil.isNoEmpty(directIds)) {
                    QFilter[] balanceFilter =
                        getQFilters("bankbalance", balanceDate, balanceCurrency, orgIds, directIds);
                    balance = queryFromBankBalance("currency", balanceFilter);
                }
                // Both sides select only currency, so their shapes match for the union. When only
                // one list had ids, that single dataset is returned.
                if (null != journal && null != balance) {
                    currencyData = journal.union(balance);
                } else {
                    currencyData = null != journal ? journal : balance;
                }
                break;
            default:
                break;
        }
        return currencyData;
    }

    /** 汇总表数据查询 */
    public static DataSet queryBalanceData(String datasource, Date balanceDate,
        DynamicObjectCollection balanceCurrency, List<Long> orgIds, List<Long> acctIds) {
        // The result carries the full report columns; it is null for an unknown datasource.
        DataSet dataset = null;
        switch (datasource) {
            case "bankjournal":
                // When the balance model is on, getBankJournalBal appends an id to acctIds. The
                // caller's list must therefore be mutable and is changed by this call.
                dataset = getBankJournalBal(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
                break;
            case "bankbalance":
                QFilter[] bFilters = getQFilters("bankbalance", balanceDate, balanceCurrency, orgIds, acctIds);
                // Bank balance rows are selected straight under the report column names.
                dataset = queryFromBankBalance(BANK_BALANCE_REPORT_FIELDS, bFilters);
                break;
            case "directconnacct":
                DynamicObjectCollection acctColls = QueryServiceHelper.query(
                    "am_accountbank", "id,finorgtype,issetbankinterface",
                    new QFilter[] {new QFilter("id", "in", acctIds)});
                List<Long> directIds = new ArrayList<>();
                List<Long> noDirectIds = new ArrayList<>();
                for (DynamicObject acct : acctColls) {
                    Long id = acct.getLong("id");
                    String finorgtype = acct.getString("finorgtype");
                    boolean issetbankinterface = acct.getBoolean("issetbankinterface");
                    if ("1".equals(finorgtype)
                        || "3".equals(finorgtype) || issetbankinterface) {
                        directIds.add(id);
                    } else {
                        noDirectIds.add(id);
                    }
                }
                // 非直连账户取银行日记账余额，直连账户取银行余额表
                QFilter[] balanceFilter =
                    getQFilters("bankbalance", balanceDate, balanceCurrency, orgIds, directIds);
                DataSet journalDataSet = getBankJournalBal(datasource, balanceDate, balanceCurrency, orgIds, noDirectIds);
                DataSet balanceDataSet =
                    queryFromBankBalance(BANK_BALANCE_REPORT_FIELDS, balanceFilter);
                // The union works because BANK_BALANCE_REPORT_FIELDS and the journal path produce
                // the same column names in the same order.
                dataset = journalDataSet.union(balanceDataSet);
                break;
            default:
                break;
        }
        return dataset;
    }

    /** 汇总表的数据需要按照余额日期 筛选出日期最大的数据，来计算合计金额 过滤条件 orgid acctid cur 根据汇率转换金额(统计币种) */
    @Deprecated
    public static DataSet getDetailDataSet(DataSet dataSet, Long rptCurId, Date balanceDate) {
        // Delegates with exchange rate table id 0, so rates come from BaseDataHelper, and unit
        // '1', so amounts are divided by one and keep their value.
        return getDetailDataSet(dataSet, rptCurId, balanceDate, 0L, "1");
    }

    /** 汇总表的数据需要按照余额日期 筛选出日期最大的数据，来计算合计金额 过滤条件 orgid acctid cur 根据汇率转换金额(统计币种) */
    public static DataSet getDetailDataSet(DataSet dataSet, Long rptCurId, Date balanceDate,
        String cardName, AbstractFormPlugin plugin) {
        // A missing source gives an empty dataset with the FIELDS schema, so callers never receive
        // null.
        if (dataSet == null) {
            return createEmptyDataSet();
        }
        // The current request's organization is passed to the exchange rate lookup.
        long orgId = RequestContext.get().getOrgId();
        // Finds the latest bookdate for each account, organization and currency. The copy leaves
        // the original dataset free to be iterated again below.
        DataSet maxData = dataSet.copy().groupBy(new String[] {"acctid", "orgid", "cur"})
            .max("bookdate").finish();
        Set<String> maxKeySet = new HashSet<>();
        Set<Long> srcCurIds = new HashSet<>();

        Iterator<Row> maxIterator = maxData.iterator();
        while (maxIterator.hasNext()) {
            Row row = maxIterator.next();
            Long rowCurId = row.getLong("cur");
            // The key joins account id, org id, currency id and the date in milliseconds. For
            // example, account 5, org 7, currency 1 and time t give '571' followed by t. The
            // detail loop builds the same key to test membership.
            String maxRowKey = String.valueOf(row.getLong("acctid"))
                + String.valueOf(row.getLong("orgid")) + String.valueOf(rowCurId)
                + String.valueOf(row.getDate("bookdate").getTime());
            maxKeySet.add(maxRowKey);
            // Collects each source currency once, so the rates are fetched in a single call.
            srcCurIds.add(rowCurId);
        }

        // When the rate check returns false, the report shows no rows. cardName and plugin are
        // passed through to the check unchanged.
        boolean flagExist = BaseDataHelper.verifyExchangeRateCard(new ArrayList<>(srcCurIds),
            rptCurId, orgId, balanceDate, cardName, plugin);
        if (!flagExist) {
            return createEmptyDataSet();
        }
        // Maps each source currency id to its rate into rptCurId as of balanceDate.
        Map<Long, BigDecimal> exRateMap =
            BaseDataHelper.getExchangeRate(new ArrayList<>(srcCurIds), rptCurId, orgId, balanceDate);
        Iterator<Row> iterator = dataSet.iterator();
        List<Object[]> detailList = new ArrayList<>();
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        while (iterator.hasNext()) {
            Row row = iterator.next();

            Long rowAcctId = row.getLong("acctid");
            Long rowOrgId = row.getLong("orgid");
            Long rowCurId = row.getLong("cur");
            Date rowBookDate = row.getDate("bookdate");

            // Rows lacking any part of the key are dropped, since they cannot be matched to a
            // latest balance.
            if (null == rowAcctId || null == rowOrgId || null == rowCurId || null == rowBookDate) {
                continue;
            }

            String rowKey = String.valueOf(rowAcctId) + String.valueOf(rowOrgId)
                + String.valueOf(rowCurId) + String.valueOf(rowBookDate.getTime());
            // Keeps only rows dated on their group's latest day. An account with rows on day 1 and
            // day 3 keeps only the day 3 row; two rows both on day 3 are both kept.
            if (!maxKeySet.contains(rowKey)) {
                continue;
            }

            BigDecimal rowAmt = row.getBigDecimal("amount");
            Object[] arr = new Object[fields.length];
            // Columns are copied by name, so the output follows the input's column order; any
            // column not named in the switch stays null.
            for (int i = 0; i < fields.length; i++) {
                String fieldName = fields[i].getName();
                switch (fieldName) {
                    case "rankfield":
                        arr[i] = row.get("rankfield");
                        break;
                    case "currency":
                        arr[i] = row.get("currency");
                        break;
                    case "org":
                        arr[i] = row.get("org");
                        break;
                    case "bank":
                        arr[i] = row.get("bank");
                        break;
                    case "acctnumber":
                        arr[i] = row.get("acctnumber");
                        break;
                    case "accttype":
                        arr[i] = row.get("accttype");
                        break;
                    case "acctprop":
                        arr[i] = row.get("acctprop");
                        break;
                    case "acctuser":
                        arr[i] = row.get("acctuser");
                        break;
                    case "amount":
                        arr[i] = rowAmt;
                        break;
                    case "sort":
                        arr[i] = row.get("sort");
                        break;
                    case "color":
                        arr[i] = row.get("color");
                        break;
                    case "cur":
                        arr[i] = rowCurId;
                        break;
                    case "bookdate":
                        arr[i] = rowBookDate;
                        break;
                    case "orgid":
                        arr[i] = rowOrgId;
                        break;
                    case "reportamt":
                        // Worked example: amount 100.00 at rate 6.5 gives reportamt 650.000.
                        BigDecimal exRate = exRateMap.get(rowCurId);
                        arr[i] = rowAmt.multiply(exRate);
                        break;
                    case "acctid":
                        arr[i] = rowAcctId;
                        break;
                    case "openorg":
                        arr[i] = row.getString("openorg");
                        break;
                }
            }
            detailList.add(arr);
        }
        // The new dataset reuses the input row meta, so later unions with summary rows still line
        // up.
        return Algo.create("AccountMoneyService").createDataSet(detailList, rowMeta);
    }

    /** 汇总表的数据需要按照余额日期 筛选出日期最大的数据，来计算合计金额 过滤条件 orgid acctid cur 根据汇率转换金额(统计币种) */
    public static DataSet getDetailDataSet(DataSet dataSet, Long rptCurId, Date balanceDate,
        long exchangeRateTableId, String currUnit) {
        if (dataSet == null) {
            return createEmptyDataSet();
        }
        long orgId = RequestContext.get().getOrgId();
        DataSet maxData = dataSet.copy().groupBy(new String[] {"acctid", "orgid", "cur"})
            .max("bookdate").finish();
        Set<String> maxKeySet = new HashSet<>();
        Set<Long> srcCurIds = new HashSet<>();

        Iterator<Row> maxIterator = maxData.iterator();
        while (maxIterator.hasNext()) {
            Row row = maxIterator.next();
            Long rowCurId = row.getLong("cur");
            String maxRowKey = String.valueOf(row.getLong("acctid"))
                + String.valueOf(row.getLong("orgid")) + String.valueOf(rowCurId)
                + String.valueOf(row.getDate("bookdate").getTime());
            maxKeySet.add(maxRowKey);
            srcCurIds.add(rowCurId);
        }

        Map<Long, BigDecimal> exRateMap;
        // A positive table id reads rates from that exchange rate table; otherwise the
        // organization's default rates are used. Unlike the other overload, no rate check runs
        // first, so the report is never emptied for missing rates here: a currency without a rate
        // converts to zero.
        if (exchangeRateTableId > 0) {
            exRateMap = TmcBusinessBaseHelper.getExChangeMapByTable(exchangeRateTableId,
                new ArrayList<>(srcCurIds), rptCurId, balanceDate);
        } else {
            exRateMap =
                BaseDataHelper.getExchangeRate(new ArrayList<>(srcCurIds), rptCurId, orgId, balanceDate);
        }
        Iterator<Row> iterator = dataSet.iterator();
        List<Object[]> detailList = new ArrayList<>();
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        while (iterator.hasNext()) {
            Row row = iterator.next();

            Long rowAcctId = row.getLong("acctid");
            Long rowOrgId = row.getLong("orgid");
            Long rowCurId = row.getLong("cur");
            Date rowBookDate = row.getDate("bookdate");

            if (null == rowAcctId || null == rowOrgId || null == rowCurId || null == rowBookDate) {
                continue;
            }

            String rowKey = String.valueOf(rowAcctId) + String.valueOf(rowOrgId)
                + String.valueOf(rowCurId) + String.valueOf(rowBookDate.getTime());
            if (!maxKeySet.contains(rowKey)) {
                continue;
            }

            BigDecimal rowAmt = row.getBigDecimal("amount");
            Object[] arr = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String fieldName = fields[i].getName();
                switch (fieldName) {
                    case "rankfield":
                        arr[i] = row.get("rankfield");
                        break;
                    case "currency":
                        arr[i] = row.get("currency");
                        break;
                    case "org":
                        arr[i] = row.get("org");
                        break;
                    case "bank":
                        arr[i] = row.get("bank");
                        break;
                    case "acctnumber":
                        arr[i] = row.get("acctnumber");
                        break;
                    case "accttype":
                        arr[i] = row.get("accttype");
                        break;
                    case "acctprop":
                        arr[i] = row.get("acctprop");
                        break;
                    case "acctuser":
                        arr[i] = row.get("acctuser");
                        break;
                    case "amount":
                        // divide keeps the scale of the amount and rounds half up, so 12345.67
                        // with currUnit '10000' becomes 1.23. currUnit must parse as a number and
                        // must not be zero.
                        arr[i] = rowAmt.divide(new BigDecimal(currUnit), RoundingMode.HALF_UP);
                        break;
                    case "sort":
                        arr[i] = row.get("sort");
                        break;
                    case "color":
                        arr[i] = row.get("color");
                        break;
                    case "cur":
                        arr[i] = rowCurId;
                        break;
                    case "bookdate":
                        arr[i] = rowBookDate;
                        break;
                    case "orgid":
                        arr[i] = rowOrgId;
                        break;
                    case "reportamt":
                        BigDecimal exRate = exRateMap.getOrDefault(rowCurId, BigDecimal.ZERO);
                        // Converted first, then scaled: 100.00 × 6.5 = 650.000, and dividing by
                        // '1000' gives 0.650.
                        arr[i] = rowAmt.multiply(exRate)
                            .divide(new BigDecimal(currUnit), RoundingMode.HALF_UP);
                        break;
                    case "acctid":
                        arr[i] = rowAcctId;
                        break;
                    case "openorg":
                        arr[i] = row.getString("openorg");
                        break;
                }
            }
            detailList.add(arr);
        }
        return Algo.create("AccountMoneyService").createDataSet(detailList, rowMeta);
    }

    /**
     * Adds three kinds of summary rows: a subtotal per currency within each value of the chosen
     * dimension, a subtotal per dimension value in report currency, and a final grand total. It
     * then sorts them together with the detail rows. sortFields needs at least three entries, of
     * which only the second and third are used here.
     */
    public static DataSet queryByOthers(String calculateStyle, DynamicObject reportCurrency, Date balanceDate, DataSet dataSet,
        String[] sortFields, long exchangeRateTableId) {
        Long rptCurId = reportCurrency.getLong("id");
        // 按 cur 及统计维度分组合计
        // Grouping by cur and currency as well as the dimension gives one row per currency per
        // dimension value; for the org dimension, orgid also joins the key.
        DataSet calcGroup =
            dataSet.copy().groupBy(getGroupFields(calculateStyle)).sum("amount").sum("reportamt").finish();
        Iterator<Row> calcIter = calcGroup.iterator();
        Map<String, BigDecimal> calcAmtMap = new HashMap<>();// <统计维度值, 合计金额>
        Field[] fields = dataSet.getRowMeta().getFields();
        List<Object[]> calcTotalList = new ArrayList<>(10);
        while (calcIter.hasNext()) {
            Row row = calcIter.next();
            Long rowCurId = row.getLong("cur");
            String rowStyle = row.getString(calculateStyle);
            BigDecimal rowAmt = row.getBigDecimal("amount");
            BigDecimal reportAmt = row.getBigDecimal("reportamt");
            Object[] calcArr = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                switch (name) {
                    case "currency":
                        calcArr[i] = row.get("currency") + " "
                            + ResManager.loadKDString("小计", "AccountMoneySumListDataPlugin_0",
                            "tmc-mon-report");
                        break;
                    case "amount":
                        calcArr[i] = rowAmt;
                        break;
                    case "sort":
                        calcArr[i] = "1";
                        break;
                    case "color":
                        calcArr[i] = 1;
                        break;
                    case "cur":
                        calcArr[i] = rowCurId;
                        break;
                    case "org":
                        if (Arrays.stream(((GroupByRow)row).getRowMeta().getFields())
                            .anyMatch(o -> o.equals(name))) {
                            calcArr[i] = row.get("org");
                        }
                        break;
                    // orgid is copied only when the grouped row carries it, which getGroupFields
                    // arranges only for the org dimension.
                    case "orgid":
                        if (Arrays.asList(((GroupByRow)row).getRowMeta().getFieldNames())
                            .contains(name)) {
                            calcArr[i] = row.get("orgid");
                        }
                        break;
                    case "reportamt":
                        calcArr[i] = reportAmt;
                        break;
                    default:
                        break;
                }
                // The dimension column always takes the group's value, whatever the switch set
                // before.
                if (calculateStyle.equals(name)) {
                    calcArr[i] = rowStyle;
                }
            }
            calcTotalList.add(calcArr);
            // Sums reportamt, already in report currency, across the currencies of one dimension
            // value. For example, 650 and 100 for the same bank give 750. Original amounts in
            // different currencies are not added.
            BigDecimal calcAmt =
                calcAmtMap.containsKey(rowStyle) ? calcAmtMap.get(rowStyle) : BigDecimal.ZERO;
            calcAmt = calcAmt.add(reportAmt);
            calcAmtMap.put(rowStyle, calcAmt);
        }

        // Each dimension value gets one subtotal row with color 2 and the report currency id. The
        // same loop builds the grand total from those sums.
        BigDecimal totalAmt = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> entry : calcAmtMap.entrySet()) {
            String styleVal = entry.getKey();
            BigDecimal styleAmt = entry.getValue();
            totalAmt = totalAmt.add(styleAmt);
            Object[] styleArr = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                switch (name) {
                    case "reportamt":
                        styleArr[i] = styleAmt;
                        break;
                    case "sort":
                        styleArr[i] = "1";
                        break;
                    case "color":
                        styleArr[i] = 2;
                        break;
                    case "cur":
                        styleArr[i] = rptCurId;
                        break;
                    default:
                        break;
                }
                if (calculateStyle.equals(name)) {
                    // A null dimension value still gets a label: a space followed by the subtotal
                    // word.
                    styleArr[i] = styleVal == null ? (" " + ResManager.loadKDString("小计",
                        "AccountMoneySumListDataPlugin_0", "tmc-mon-report"))
                        : styleVal + " "
                        + ResManager.loadKDString("小计", "AccountMoneySumListDataPlugin_0",
                        "tmc-mon-report");
                }
            }
            calcTotalList.add(styleArr);
        }
        // Grand total row: sort '2' places it after all detail and subtotal rows, which carry '1'.
        Object[] reportArr = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            switch (name) {
                case "currency":
                    reportArr[i] =
                        ResManager.loadKDString("统计币种", "AccountMoneySumListDataPlugin_1",
                            "tmc-mon-report")
                            + " " + ResManager.loadKDString("合计",
                            "AccountMoneySumListDataPlugin_2", "tmc-mon-report");
                    break;
                case "reportamt":
                    reportArr[i] = totalAmt;
                    break;
                case "sort":
                    reportArr[i] = "2";
                    break;
                case "color":
                    reportArr[i] = 3;
                    break;
                case "cur":
                    reportArr[i] = rptCurId;
                    break;
            }
        }
        calcTotalList.add(reportArr);

        DataSet totalDataSet =
            Algo.create("AccountMoneyService").createDataSet(calcTotalList,
                dataSet.getRowMeta());
        // Detail rows keep color 0, so color tells the levels apart: 0 detail, 1 currency
        // subtotal, 2 dimension subtotal, 3 grand total.
        DataSet union = dataSet.union(totalDataSet);
        // Ordering by dimension, then cur, then currency puts each currency subtotal right after
        // its detail rows, because a name like 'USD' sorts before 'USD' followed by the subtotal
        // word. For the same reason, the dimension subtotal labelled with value X follows the rows
        // whose value is exactly X.
        return union.orderBy(
            new String[] {"sort", calculateStyle, "cur", "currency asc", sortFields[1],
                sortFields[2]});
    }

    /** 按统计币种汇总列表数据设置 */
    public static DataSet queryByCurrency(DynamicObject reportCurrency, Date balanceDate, DataSet detailDataSet,
        String[] sortFields, long exchangeRateTableId) {
        // Unlike queryByOthers, only per-currency subtotals and a single grand total are added.
        List<Object[]> curList = new ArrayList<>();
        RowMeta rowMeta = detailDataSet.getRowMeta();
        Field[] fields = detailDataSet.getRowMeta().getFields();
        BigDecimal totalAmt = BigDecimal.ZERO;

        Long rptCurId = reportCurrency.getLong("id");
        // One row per currency, holding the summed original amounts and the summed converted
        // amounts.
        DataSet curGroup = detailDataSet.copy().groupBy(new String[] {"cur", "currency"})
            .sum("amount").sum("reportamt").finish();
        Iterator<Row> iterator = curGroup.iterator();

        while (iterator.hasNext()) {
            Row row = iterator.next();
            Long rowCurId = row.getLong("cur");
            BigDecimal rowAmt = row.getBigDecimal("amount");
            BigDecimal reportamt = row.getBigDecimal("reportamt");

            Object[] curArr = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                switch (name) {
                    case "currency":
                        curArr[i] =
                            row.get("currency") + " " + ResManager.loadKDString("小计",
                                "AccountMoneySumListDataPlugin_0", "tmc-mon-report");
                        break;
                    case "amount":
                        curArr[i] = rowAmt;
                        break;
                    case "sort":
                        curArr[i] = "1";
                        break;
                    case "color":
                        curArr[i] = 1;
                        break;
                    case "cur":
                        curArr[i] = rowCurId;
                        break;
                    case "reportamt":
                        curArr[i] = reportamt;
                        break;
                    default:
                        break;
                }
            }
            curList.add(curArr);

            // The grand total adds converted amounts only, since original amounts in different
            // currencies cannot be summed.
            totalAmt = totalAmt.add(reportamt);
        }

        Object[] rptArr = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            switch (name) {
                case "currency":
                    rptArr[i] =
                        ResManager.loadKDString("统计币种", "AccountMoneySumListDataPlugin_1",
                            "tmc-mon-report")
                            + " "
                            + ResManager.loadKDString("合计", "AccountMoneySumListDataPlugin_2",
                            "tmc-mon-report");
                    break;
                case "reportamt":
                    rptArr[i] = totalAmt;
                    break;
                case "sort":
                    rptArr[i] = "2";
                    break;
                case "color":
                    rptArr[i] = 3;
                    break;
                case "cur":
                    rptArr[i] = rptCurId;
                    break;
            }
        }
        curList.add(rptArr);

        DataSet totalDataSet =
            Algo.create("AccountMoneyService").createDataSet(curList, rowMeta);

        DataSet allData = detailDataSet.union(totalDataSet);
        // Sort '1' rows come before the '2' grand total. Within a currency, detail rows precede
        // their subtotal because the plain name sorts before the name followed by the subtotal
        // word. sortFields must have at least three entries.
        return allData.orderBy(new String[] {"sort", "cur", "currency asc", sortFields[0],
            sortFields[1], sortFields[2]});
    }

    /**
     * Returned whenever there is nothing to show, so callers always get the report schema instead
     * of null.
     */
    public static DataSet createEmptyDataSet() {
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATA_TYPES);
        return Algo.create("AccountMoneyService.createEmptyDataSet").createDataSet(new ArrayList<>(),
            rowMeta);
    }

    /**
     * 取银行日记账余额数据
     */
    private static DataSet getBankJournalBal(String datasource, Date balanceDate, DynamicObjectCollection balanceCurrency,
        List<Long> orgIds, List<Long> acctIds) {
        // 是否启用中间层余额模型
        if (ExtendConfigHelper.useBalanceModel()) {
            // Appends a fixed id to the list passed in before delegating. The caller's list is
            // changed and must accept additions.
            acctIds.add(-11111L);
            return newBankJournalBal(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
        } else {
            // Without the balance model, rows come straight from the journal table with the report
            // columns.
            QFilter[] jFilters = getQFilters("bankjournal", balanceDate, balanceCurrency, orgIds, acctIds);
            return queryFromBankJournal(BANK_JOURNAL_REPORT_FIELDS, jFilters);
        }
    }

    /**
     * Reads balances through the remote balance service, turns them into a dataset, then renames
     * the columns to the report names.
     */
    private static DataSet newBankJournalBal(String datasource, Date balanceDate, DynamicObjectCollection balanceCurrency,
        List<Long> orgIds, List<Long> acctIds) {

        List<BalanceValue> values = queryFromBankJournal(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
        DataSet ds = new BuildDataSet().buildBalanceDataSet(values);
        return getSpecFieldDs(ds);
    }

    private static List<BalanceValue> queryFromBankJournal(String datasource, Date balanceDate,
        DynamicObjectCollection balanceCurrency, List<Long> orgIds, List<Long> acctIds) {
        Set<Long> orgs = new HashSet<>(orgIds);
        Set<Long> accts = new HashSet<>(acctIds);
        Set<Long> currencys = filterSet(balanceCurrency);
        // Calls BalanceCountService in the cas application remotely. balanceDate fills both date
        // positions, and the id sets are deduplicated copies of the inputs.
        return (List<BalanceValue>)DispatchServiceHelper.invokeBizService("fi", "cas",
            "BalanceCountService", "getBankJournalBal",
            new Object[] {2, 2, 3, balanceDate, balanceDate, 0L, 0L, null, accts, currencys, orgs});
    }

    /**
     * Maps the balance model's columns to the report names and adds the same constant columns as
     * BANK_JOURNAL_REPORT_FIELDS, so this path unions and sorts like the journal query. openorg
     * reuses forgname, and bookdate comes from fstartdate.
     */
    private static DataSet getSpecFieldDs(DataSet ds) {
        return ds.select(new String[] {"3 rankfield", "0.00 reportamt",
            "fcurrencyname as currency", "forgname as org", "forgid as orgid",
            "frptbanktype as bank", "facctid as acctid", "forgname as openorg",
            "facctnumber as acctnumber", "facctstyle as accttype", "faccttype as acctprop",
            "facctpurpose as acctuser", "fbalance as amount", "'1' as sort", "0 as color",
            "fstartdate as bookdate", "fcurrencyid as cur"});
    }

    /**
     * A null collection gives an empty set; duplicate ids collapse into one.
     */
    private static Set<Long> filterSet(DynamicObjectCollection cols) {
        if (cols != null) {
            return cols.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        }
        return new HashSet<>();
    }

    /**
     * The group key starts with cur and ends with currency, and the org dimension also carries
     * orgid. Any other style gets a single empty field name.
     */
    private static String[] getGroupFields(String calculateStyle) {
        String[] groupFields;
        switch (calculateStyle) {
            case "org":
                groupFields = new String[] {"cur", calculateStyle, "orgid", "currency"};
                break;
            case "bank":
            case "acctprop":
            case "accttype":
            case "acctuser":
                groupFields = new String[] {"cur", calculateStyle, "currency"};
                break;
            default:
                groupFields = new String[] {""};
                break;
        }
        return groupFields;
    }

}
