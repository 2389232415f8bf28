/*
 * Builds the dataset behind a pooled-funds balance report from bank journal balances
 * (`cas_accountbalance`), bank statement balances (`bei_bankbalance`), or a per-account mix of the
 * two. The usual flow is as follows. `queryAcctIds` and `queryAcctGroups` pick the accounts.
 * `queryBalanceDataSet` loads their balance rows up to a date. `getDetailDataSet` keeps only each
 * account and currency's latest rows. `getAcctGroupDataSet` rolls group and member accounts into
 * one row per group. `queryByCurrency` or `queryByOthers` converts amounts to the report currency
 * and appends subtotal and grand-total rows. Every dataset here shares the 13-column layout named
 * by `FIELDS`, so they can be unioned and rebuilt row by row.
 */
package kd.tmc.mon.business.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PoolMoneyService {

	/**
	 * Written only in the mixed-source branches, to record how many account records were found for
	 * the requested ids.
	 */
	private static Log logger = LogFactory.getLog(PoolMoneyService.class);

	/**
	 * Column names shared by both select strings and by `createEmptyDataSet`; the order here must
	 * match `DATA_TYPES` index for index and the alias order of both select strings.
	 */
	private static final String[] FIELDS = new String[] {"currency", "org", "acctid", "bank", "acctnumber", "amount",
			"sort", "color", "bookdate", "cur","groupacctamount","subacctamoutsum","acctgroup"};

	/**
	 * Column types aligned one-to-one with `FIELDS`; `acctid` and `cur` are Long ids, the three
	 * amount columns are BigDecimal and `bookdate` is a date.
	 */
	private static final DataType[] DATA_TYPES = new DataType[] {DataType.StringType, DataType.StringType,
			DataType.LongType, DataType.StringType, DataType.StringType, DataType.BigDecimalType, DataType.StringType,
			DataType.StringType, DataType.DateType,DataType.LongType,DataType.BigDecimalType,DataType.BigDecimalType,DataType.StringType};

	/**
	 * Select list for `cas_accountbalance` that aliases each source field to the `FIELDS` names in
	 * the same order. The last three columns are constant placeholders that `getAcctGroupDataSet`
	 * fills in later.
	 */
	private static final String BANK_JOURNAL_SELECT_FIELDS = "currency.name as currency,org.name as org,bankaccount.id as acctid," + 
	        "bankaccount.bank.bank_cate.name as bank,bankaccount.bankaccountnumber as acctnumber,amount,'1' sort,'0' color,bookdate,currency.id as cur,"
	        + "0.0 AS groupacctamount,0.0 AS subacctamoutsum,'' acctgroup";
	
	/**
	 * Same layout read from `bei_bankbalance`: `company` becomes `org`, `accountbank` becomes
	 * `acctid`, and `bizdate` is aliased to `bookdate` so both sources can be unioned.
	 */
	private static final String BANK_BALANCE_SELECT_FIELDS = "currency.name as currency,company.name as org,accountbank.id as acctid," + 
	        "accountbank.bank.bank_cate.name as bank,accountbank.bankaccountnumber as acctnumber,amount,'1' sort,'0' color,bizdate as bookdate,currency.id as cur," 
            + "0.0 AS groupacctamount,0.0 AS subacctamoutsum,'' acctgroup";

	/**
	 * Returns the balance rows of the given accounts dated on or before `balanceDate`, read from
	 * the source named by `datasource`. The result is null when `acctIds` is empty or the source
	 * name is not one of the three handled cases.
	 */
	public static DataSet queryBalanceDataSet(String datasource, Date balanceDate,
			DynamicObjectCollection balanceCurrency, DynamicObjectCollection bankFi, List<Long> orgIds, List<Long> acctIds) {
		DataSet dataSet = null;
		// An empty account list short-circuits to null rather than an empty dataset, so callers
		// must check for null.
		if(EmptyUtil.isEmpty(acctIds)) {
			return dataSet;
		}
		// `bankjournal` and `bankbalance` read one table each. `directconnacct` splits the
		// accounts and reads each part from a different table.
		switch (datasource) {
			case "bankjournal":

				QFilter[] jQFilters = getQFilters(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
				dataSet = queryFromBankJournal(BANK_JOURNAL_SELECT_FIELDS,jQFilters);

				break;
			case "bankbalance":

				QFilter[] bQFilters = getQFilters(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
				dataSet = queryFromBankBalance(BANK_BALANCE_SELECT_FIELDS,bQFilters);

				break;
			// Reloads the requested accounts to decide, per account, which balance table supplies
			// its rows.
			case "directconnacct":
				DynamicObjectCollection accts = QueryServiceHelper.query("am_accountbank",
						"id,finorgtype,issetbankinterface",
						new QFilter[] {new QFilter("id", "in", acctIds)});
				logger.info("PoolMoneyService.queryBalanceDataSet(),datasource=directconnacct,query accts.size={}",accts.size());
				List<Long> directIds = new ArrayList<>();
				List<Long> noDirectIds = new ArrayList<>();
				for (DynamicObject acct : accts) {
					Long id = acct.getLong("id");
					String finorgtype = acct.getString("finorgtype");
					boolean issetbankinterface = acct.getBoolean("issetbankinterface");
					// Accounts whose `finorgtype` is "1" or "3", or that have `issetbankinterface`
					// set, are read from `bei_bankbalance`; all others are read from
					// `cas_accountbalance`. Ids not found in `am_accountbank` land in neither
					// list.
					if ("1".equals(finorgtype) || "3".equals(finorgtype) || issetbankinterface) {
						//直连账户
						directIds.add(id);
					} else {
						//非直连账户
						noDirectIds.add(id);
					}
				}
				DataSet journal = null;
				if(EmptyUtil.isNoEmpty(noDirectIds)) {
					QFilter[] journalFilter = getQFilters("bankjournal", balanceDate, balanceCurrency, orgIds,
							noDirectIds);
					journal = queryFromBankJournal(BANK_JOURNAL_SELECT_FIELDS,journalFilter);
				}
				DataSet balance = null;
				if(EmptyUtil.isNoEmpty(directIds)) {
					QFilter[] balanceFilter = getQFilters("bankbalance", balanceDate, balanceCurrency, orgIds,
							directIds);
					balance = queryFromBankBalance(BANK_BALANCE_SELECT_FIELDS,balanceFilter);
				}
				// A union is only possible when both halves exist. If only one list was non-empty,
				// that single dataset is returned. If neither was, the result stays null.
				if(null!=journal && null !=balance) {
					dataSet = journal.union(balance);
				} else {
					dataSet = null!=journal?journal:balance;
				}
				break;
		default:
			break;
		}
        return dataSet;
	}

	
	/**
	 * Mirrors `queryBalanceDataSet` but selects only the `currency` column, so callers get the
	 * currencies that have balances. This method has no empty-account guard, so the `in` filters
	 * receive the list as given.
	 */
	public static DataSet queryCurrencyDataSet(String datasource, Date balanceDate,
            DynamicObjectCollection balanceCurrency, List<Long> orgIds, List<Long> acctIds) {
        DataSet result = null;
        switch (datasource) {
            case "bankjournal":

                QFilter[] jFilters = getQFilters(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
                result = queryFromBankJournal("currency",jFilters);

                break;
            case "bankbalance":

                QFilter[] bFilters = getQFilters(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
                result = queryFromBankBalance("currency",bFilters);

                break;
            case "directconnacct":
                DynamicObjectCollection acctList = QueryServiceHelper.query("am_accountbank",
                        "id,finorgtype,issetbankinterface",
                        new QFilter[] {new QFilter("id", "in", acctIds)});
                logger.info("PoolMoneyService.queryCurrencyDataSet(),datasource=directconnacct,query acctList.size={}",acctList.size());
                List<Long> directIds = new ArrayList<>();
                List<Long> noDirectIds = new ArrayList<>();
                for (DynamicObject acct : acctList) {
                    Long id = acct.getLong("id");
                    String finorgtype = acct.getString("finorgtype");
                    boolean issetbankinterface = acct.getBoolean("issetbankinterface");
                    if ("1".equals(finorgtype) || "3".equals(finorgtype) || issetbankinterface) {
                        //直连账户
                        directIds.add(id);
                    } else {
                        //非直连账户
                        noDirectIds.add(id);
                    }
                }
                DataSet journal = null;
                if(EmptyUtil.isNoEmpty(noDirectIds)) {
                    QFilter[] journalFilter = getQFilters("bankjournal", balanceDate, balanceCurrency, orgIds,
                            noDirectIds);
                    journal = queryFromBankJournal("currency",journalFilter);
                }
                DataSet balance = null;
                if(EmptyUtil.isNoEmpty(directIds)) {
                    QFilter[] balanceFilter = getQFilters("bankbalance", balanceDate, balanceCurrency, orgIds,
                            directIds);
                    balance = queryFromBankBalance("currency",balanceFilter);
                }
                if(null!=journal && null !=balance) {
                    result = journal.union(balance);
                } else {
                    result = null!=journal?journal:balance;
                }
                break;
        default:
            break;
        }
        return result;
    }
	
	/**
	 * Keeps, for every account and currency pair, only the rows carrying that pair's latest
	 * `bookdate`. For example, account 101 in currency 1 with rows dated the 1st and the 5th keeps
	 * only the 5th. Two rows both dated the 5th are both kept. A null dataset or empty `acctIds`
	 * yields an empty dataset with the `FIELDS` layout.
	 */
	public static DataSet getDetailDataSet(DataSet dataSet, Set<Long> acctIds) {
		if (null != dataSet && !EmptyUtil.isEmpty(acctIds)) {
			// Grouping runs on a copy so the original dataset can still be iterated below. Each
			// group's max date becomes a string key of acctid, cur and epoch millis.
			DataSet maxGroupData = dataSet.copy().groupBy(new String[] {"acctid", "cur"}).max("bookdate").finish();
			Set<String> maxKeySet = new HashSet<>();
			Iterator<Row> maxIterator = maxGroupData.iterator();
			while (maxIterator.hasNext()) {
				Row row = maxIterator.next();
				String maxRowKey = String.valueOf(row.getLong("acctid")) + String.valueOf(row.getLong("cur"))
						+ String.valueOf(row.getDate("bookdate").getTime());
				maxKeySet.add(maxRowKey);
			}
			RowMeta rowMeta = dataSet.getRowMeta();
			Field[] fields = rowMeta.getFields();
			Iterator<Row> iterator = dataSet.iterator();
			List<Object[]> detailList = new ArrayList<>();
			while (iterator.hasNext()) {
				Row row = iterator.next();
				Long rowAcctId = row.getLong("acctid");
				Long rowCurId = row.getLong("cur");
				Date rowBookDate = row.getDate("bookdate");
				// Rows missing an account, currency or date cannot form a key and are dropped.
				if (null != rowAcctId && null != rowCurId && null != rowBookDate) {
					String rowKey = String.valueOf(rowAcctId) + String.valueOf(rowCurId)
							+ String.valueOf(rowBookDate.getTime());
					// Builds the same concatenated key as the max pass; a row survives only if its
					// date equals its pair's maximum.
					if (maxKeySet.contains(rowKey)) {
						Object[] arr = new Object[fields.length];
						for (int i = 0; i < fields.length; i++) {
							String name = fields[i].getName();
							arr[i] = row.get(name);
						}
						detailList.add(arr);
					}
				}
			}
			// The rebuilt dataset reuses the input row meta, so column order and types are
			// unchanged.
			return Algo.create("PoolMoneyService").createDataSet(detailList, rowMeta);
		} else {
			return createEmptyDataSet();
		}
	}
	

	/**
	 * Same latest-date filter as the two-argument overload, but it splits the survivors by
	 * `poolMap`. Element 0 holds rows whose account maps to a currency set containing the row's
	 * currency. Element 1 holds every other surviving row. Both elements are empty datasets when
	 * the input is null or `acctIds` is empty.
	 */
	public static DataSet[] getDetailDataSet(DataSet dataSet, Set<Long> acctIds, Map<Long, Set<Long>> poolMap) {
		if (null != dataSet && !EmptyUtil.isEmpty(acctIds)) {
			DataSet maxGroupData = dataSet.copy().groupBy(new String[] {"acctid", "cur"}).max("bookdate").finish();
			Set<String> maxKeySet = new HashSet<>();
			Iterator<Row> maxIterator = maxGroupData.iterator();
			while (maxIterator.hasNext()) {
				Row row = maxIterator.next();
				String maxRowKey = String.valueOf(row.getLong("acctid")) + String.valueOf(row.getLong("cur"))
						+ String.valueOf(row.getDate("bookdate").getTime());
				maxKeySet.add(maxRowKey);
			}
			RowMeta rowMeta = dataSet.getRowMeta();
			Field[] fields = rowMeta.getFields();
			Iterator<Row> iterator = dataSet.iterator();
			List<Object[]> poolDetailList = new ArrayList<>();
			List<Object[]> outPoolDetailList = new ArrayList<>();
			while (iterator.hasNext()) {
				Row row = iterator.next();
				Long rowAcctId = row.getLong("acctid");
				Long rowCurId = row.getLong("cur");
				Date rowBookDate = row.getDate("bookdate");
				if (null != rowAcctId && null != rowCurId && null != rowBookDate) {
					String rowKey = String.valueOf(rowAcctId) + String.valueOf(rowCurId)
							+ String.valueOf(rowBookDate.getTime());
					if (maxKeySet.contains(rowKey)) {
						Object[] arr = new Object[fields.length];
						for (int i = 0; i < fields.length; i++) {
							String name = fields[i].getName();
							arr[i] = row.get(name);
						}
						// An account missing from `poolMap`, mapped to an empty set, or mapped
						// without this currency goes to the out-of-pool list. For example, if
						// account 7 is pooled only in currency 1, its currency 2 row goes to
						// element 1.
						if (poolMap.containsKey(rowAcctId) && EmptyUtil.isNoEmpty(poolMap.get(rowAcctId))
								&& poolMap.get(rowAcctId).contains(rowCurId)) {
							poolDetailList.add(arr);
						} else {
							outPoolDetailList.add(arr);
						}
					}
				}
			}
			DataSet poolDetail = Algo.create("PoolMoneyService").createDataSet(poolDetailList, rowMeta);
			DataSet outPoolDetail = Algo.create("PoolMoneyService").createDataSet(outPoolDetailList, rowMeta);
			// Callers rely on this fixed order: pooled rows first, out-of-pool rows second.
			return new DataSet[] {poolDetail, outPoolDetail};
		} else {
			return new DataSet[] {createEmptyDataSet(), createEmptyDataSet()};
		}
	}

	/**
	 * Builds the filters for one balance table. An optional currency filter comes first, then
	 * date, account and org filters. The `bei_bankbalance` field names are used only for
	 * `"bankbalance"`; any other value, `"bankjournal"` included, gets the `cas_accountbalance`
	 * names. The date bound is inclusive, so a balance dated exactly `balanceDate` is included.
	 */
	public static QFilter[] getQFilters(String datasource, Date balanceDate, DynamicObjectCollection balanceCurrency,
			List<Long> orgIds, List<Long> acctIds) {
		List<QFilter> qFilters = new ArrayList<>();
		// With no selected currencies, no currency filter is added and every currency passes.
		if (EmptyUtil.isNoEmpty(balanceCurrency)) {
		    Long[] curIds = balanceCurrency.stream().map(e -> e.getLong("id")).toArray(Long[]::new);
			qFilters.add(new QFilter("currency", "in", curIds));
		}
		if ("bankbalance".equals(datasource)) {
			qFilters.add(new QFilter("bizdate", "<=", balanceDate));
			qFilters.add(new QFilter("accountbank", "in", acctIds));
			qFilters.add(new QFilter("company", "in", orgIds));
		} else {
			qFilters.add(new QFilter("bookdate", "<=", balanceDate));
			qFilters.add(new QFilter("bankaccount", "in", acctIds));
			qFilters.add(new QFilter("org", "in", orgIds));
		}
		return qFilters.toArray(new QFilter[0]);
	}

	/**
	 * Runs the query on `cas_accountbalance` with no ordering; `fields` is either a full select
	 * list or a single column.
	 */
	public static DataSet queryFromBankJournal(String fields, QFilter[] filters) {
		return QueryServiceHelper.queryDataSet("PoolMoneyService", "cas_accountbalance", fields, filters,
				null);
	}

	/**
	 * Runs the query on `bei_bankbalance` with no ordering; the select list must alias fields to
	 * the journal names for unions to line up.
	 */
	public static DataSet queryFromBankBalance(String fields, QFilter[] filters) {
		return QueryServiceHelper.queryDataSet("PoolMoneyService", "bei_bankbalance", fields, filters,
				null);
	}


	/**
	 * Returns the ids of `am_accountbank` records visible to the given orgs that are not closed
	 * and not virtual. Optional filters narrow them to the chosen currencies and bank categories.
	 * Inner accounts are excluded unless `statsInnerAcct` is true. Returning a Set drops duplicate
	 * ids.
	 */
	public static Set<Long> queryAcctIds(DynamicObjectCollection balanceCurrency, DynamicObjectCollection bankFi, List<Long> orgFiList, boolean statsInnerAcct) {
		List<QFilter> acctFilters = new ArrayList<>();
		QFilter orgFilter;
		// A non-empty org list uses the platform's base-data visibility filter for
		// `bd_accountbanks`.
		if (!EmptyUtil.isEmpty(orgFiList)){
			orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", orgFiList, true);
		} else {
			orgFilter = new QFilter("ctrlstrategy","=","5").and("status","=","C").or("id","in",orgFiList);//组织可查看过滤条件
		}
		acctFilters.add(orgFilter);
		// These two filters always apply, whatever else was selected.
		acctFilters.add(new QFilter("acctstatus", "!=","closed"));
		acctFilters.add(new QFilter("isvirtual", "=", "0"));
		if (EmptyUtil.isNoEmpty(balanceCurrency)) {
			Long[] curIds = balanceCurrency.stream().map(c -> c.getLong("id")).toArray(Long[]::new);
			acctFilters.add(new QFilter("currency.fbasedataid", "in", curIds));
		}
		if (EmptyUtil.isNoEmpty(bankFi)) {
			Long[] bankIds = bankFi.stream().map(b -> b.getLong("id")).toArray(Long[]::new);
			acctFilters.add(new QFilter("bank.bank_cate", "in", bankIds));
		}
		// When inner accounts are not counted, only records whose `inneracct` is 0 are kept.
		if (!statsInnerAcct){
			acctFilters.add(new QFilter("inneracct","=",0L));
		}
		DynamicObjectCollection accts = QueryServiceHelper.query("am_accountbank", "id",
				acctFilters.toArray(new QFilter[0]));
		return accts.stream().map(a -> a.getLong("id")).collect(Collectors.toSet());
	}

	/**
	 * Maps each enabled `fca_acctgroup` whose main account is among `queryAcctIds`' results, and
	 * whose currency was selected, to its member account ids. The map is empty when no account
	 * qualifies.
	 */
	public static Map<DynamicObject, Set<Long>>  queryAcctGroups(DynamicObjectCollection balanceCurrency, DynamicObjectCollection bankFi, List<Long> orgFiList, boolean statsInnerAcct){
		Map<DynamicObject, Set<Long>>  map = new HashMap<>();
		Set<Long> acctIds = queryAcctIds(balanceCurrency, bankFi, orgFiList, statsInnerAcct);
		if (EmptyUtil.isNoEmpty(acctIds)) {
			List<QFilter> qFilters = new ArrayList<>();
			qFilters.add(new QFilter("enable", "=", "1"));
			qFilters.add(new QFilter("accountbank", "in", acctIds));
			if (EmptyUtil.isNoEmpty(balanceCurrency)) {
				Long[] curIds = balanceCurrency.stream().map(c -> c.getLong("id")).toArray(Long[]::new);
				qFilters.add(new QFilter("currency", "in", curIds));
			}
			// Loads full objects rather than rows because the `entrys` collection and the nested
			// `accountbank` and `currency` objects are read later by `getAcctGroupDataSet` and
			// `genDataRowArr`.
			DynamicObject[] acctGroups = BusinessDataServiceHelper.load("fca_acctgroup",
					"id,currency,company,accountbank,name,entrys,entrys.bankacct,entrys.bankacct.id,entrys.bankacct.inneracct.id",
					qFilters.toArray(new QFilter[0]));
			for (DynamicObject acctGroup : acctGroups) {
				DynamicObjectCollection entry = acctGroup.getDynamicObjectCollection("entrys");
				Set<Long> subAcctIds = new HashSet<>();
				if (EmptyUtil.isNoEmpty(entry)) {
					for (DynamicObject eBankAcct : entry) {
						Long eBankAcctId = eBankAcct.getLong("bankacct.id");
						Long eInnerAcctId = eBankAcct.getLong("bankacct.inneracct.id");
						// Members whose `bankacct.inneracct.id` is non-zero are left out unless
						// inner accounts are counted. A group whose members are all filtered out
						// still appears, with an empty set.
						if (statsInnerAcct || eInnerAcctId == 0) {
							subAcctIds.add(eBankAcctId);
						}
					}
				}
				map.put(acctGroup, subAcctIds);
			}
		}
		return map;
	}

	/**
	 * Produces one row per account group, laid out like `groupDetail`. `groupacctamount` sums the
	 * group's own account rows in the group currency. `subacctamoutsum` sums its member accounts'
	 * rows in the same currency. `amount` is either the first value alone or both added together,
	 * depending on `sonacctispool`. Every group must have `accountbank` and `currency` set, since
	 * their ids are read without a null check.
	 */
	public static DataSet getAcctGroupDataSet(boolean sonacctispool, Map<DynamicObject, Set<Long>>  acctGroupMap,DataSet groupDetail, DataSet subDetail) {
		//子账户归集的时候要统计成员账户的汇总值
		int size = acctGroupMap.size();
		Set<DynamicObject> acctGroups = acctGroupMap.keySet();
		Map<Long,String> groupAcctCurMap = new HashMap<>(size);//归集账户&币别Map
		Map<Long,BigDecimal> subAcctAmtMap = new HashMap<>(size);
		Map<Long,BigDecimal> groupAcctAmtMap = new HashMap<>(size);
		Set<Long> gAcctIds = new HashSet<>(size);
		//初始化归集数据、满足条件的明细数据、明细总金额为零、归集账户总金额为零
		for (DynamicObject acctGroup : acctGroups){
			// Every group starts at zero for both sums, so a group with no matching balance rows
			// still yields a row with zero amounts.
			Long gId = acctGroup.getLong("id");
			Long gAcctId = acctGroup.getDynamicObject("accountbank").getLong("id");
			Long gCurId = acctGroup.getDynamicObject("currency").getLong("id");
			// The key joins account id and currency id with "_". For example, account 10 in
			// currency 1 gives "10_1", which the `groupDetail` loop below matches against.
			groupAcctCurMap.put(gId,String.valueOf(gAcctId) + "_" + String.valueOf(gCurId));
			gAcctIds.add(gAcctId);
			subAcctAmtMap.put(gId,BigDecimal.ZERO);
			groupAcctAmtMap.put(gId,BigDecimal.ZERO);
		}
		//归集账户map
		Map<Long,String> openOrgMap = new HashMap<>(gAcctIds.size());
		Map<Long,String> bankCateMap = new HashMap<>(gAcctIds.size());
		//查询归集账户:开户组织，银行类别
		if(EmptyUtil.isNoEmpty(gAcctIds)) {
			// The org and bank category shown on each group row come from the main account's own
			// record, not from any balance row.
			DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountbanks", "id,openorg.name,bank.bank_cate.name",
					new QFilter[] { new QFilter("id", "in", gAcctIds) });
			for (DynamicObject acct : accts) {
				long acctId = acct.getLong("id");
				openOrgMap.put(acctId,acct.getString("openorg.name"));
				bankCateMap.put(acctId,acct.getString("bank.bank_cate.name"));
			}
		}
		//按归集账户加总归集子账户的金额
		Iterator<Row> subIterator = subDetail.iterator();
		// For example, with members 20 and 21 in group G (currency 1), rows of 300 and 200 in
		// currency 1 add 500 to G. A member row in currency 2 is skipped.
		while (subIterator.hasNext()) {
			Row row = subIterator.next();
			Long rowCurId = row.getLong("cur");
			Long rowAcctId = row.getLong("acctid");
			// A member row counts toward the first group, in map iteration order, that lists the
			// account with a matching currency; other groups sharing that member do not receive
			// it.
			Long groupId = getGroupIdBySubAcctId(acctGroupMap,rowAcctId,rowCurId);
			if (EmptyUtil.isNoEmpty(groupId)) {
				BigDecimal subSumAmt = subAcctAmtMap.get(groupId);
				subSumAmt = subSumAmt.add(row.getBigDecimal("amount"));
				subAcctAmtMap.put(groupId,subSumAmt);
			}
		}
		//返回实体字段
		RowMeta rowMeta = groupDetail.getRowMeta();
		// The output reuses `groupDetail`'s meta, so both inputs are expected to share the
		// `FIELDS` layout.
		Field[] fields = rowMeta.getFields();
		//遍历归集明细，按归集账户加总金额
		Iterator<Row> groupIterator = groupDetail.iterator();
		// For example, a `groupDetail` row for account 10 in currency 1 with amount 1000 adds 1000
		// to the group keyed "10_1". Rows that match no group key are ignored.
		while (groupIterator.hasNext()){
			Row row = groupIterator.next();
			Long rowCurId = row.getLong("cur");
			Long rowAcctId = row.getLong("acctid");
			String mapKey = String.valueOf(rowAcctId) + "_" + String.valueOf(rowCurId);
			Long groupId = null;
			// The scan does not stop at a match, so if two groups share one account and currency
			// key, only the one visited last receives the amount.
			for (Map.Entry<Long,String> entry : groupAcctCurMap.entrySet()){
				if (Objects.equals(mapKey,entry.getValue())){//获取归集账户
					groupId = entry.getKey();
				}
			}
			if (EmptyUtil.isNoEmpty(groupId)){
				BigDecimal gAcctAmt = groupAcctAmtMap.get(groupId);
				gAcctAmt = gAcctAmt.add(row.getBigDecimal("amount"));
				groupAcctAmtMap.put(groupId,gAcctAmt);
			}
		}
		// Rows are emitted in `keySet` iteration order, one per group, including groups with no
		// data.
		List<Object[]> dataList = new ArrayList<>(size);
		//根据已查询的数据设置返回值
		for (DynamicObject acctGroup : acctGroups){
			// With the example sums of 1000 and 500, the row's `amount` is 1500 when
			// `sonacctispool` is true and 1000 otherwise.
			Object[] rowArr = genDataRowArr(fields,acctGroup,openOrgMap,bankCateMap,groupAcctAmtMap,subAcctAmtMap,sonacctispool);
			dataList.add(rowArr);
		}
		// The result is a new dataset built from in-memory rows; neither input dataset is
		// returned.
		return Algo.create("PoolMoneyService").createDataSet(dataList, rowMeta);
	}

	/**
	 * Linear scan over all groups. It returns the id of the first group that lists `subAcctId`
	 * among its members and has the same currency as `rowCurId`, or null when none does.
	 */
	public static Long getGroupIdBySubAcctId(Map<DynamicObject,Set<Long>>  acctGroupMap,Long subAcctId,Long rowCurId){
		for (Map.Entry<DynamicObject,Set<Long>> entry : acctGroupMap.entrySet()){
			DynamicObject acctGroup = entry.getKey();
			Long gCurId = acctGroup.getDynamicObject("currency").getLong("id");
			Set<Long> subAcctIds = entry.getValue();
			// Currency ids are compared with `Objects.equals`, so a null `rowCurId` never matches
			// a group currency that is set.
			if (subAcctIds.contains(subAcctId) && Objects.equals(gCurId,rowCurId)){
				return acctGroup.getLong("id");
			}
		}
		return null;
	}

	/**
	 * Fills one output row for a group by field name, following the order given by `fields`.
	 * Columns not handled in the switch, such as `acctid` and `bookdate`, stay null. A group id
	 * missing from either sum map is treated as zero.
	 */
	public static Object[] genDataRowArr(Field[] fields,DynamicObject acctGroup,Map<Long,String> openOrgMap,Map<Long,String> bankCateMap,Map<Long,BigDecimal> groupAmtMap,Map<Long,BigDecimal> subSumAmtMap,boolean sonacctispool){
		String groupAcctNumber = acctGroup.getDynamicObject("accountbank").getString("bankaccountnumber");
		Long groupAcctId = acctGroup.getDynamicObject("accountbank").getLong("id");
		Long groupId = acctGroup.getLong("id");
		String curName = acctGroup.getDynamicObject("currency").getString("name");
		// The `containsKey` guard means a group missing from the map contributes zero rather than
		// null.
		BigDecimal groupAmt = groupAmtMap.containsKey(groupId)?groupAmtMap.get(groupId):BigDecimal.ZERO;
		BigDecimal subSumAmt = subSumAmtMap.containsKey(groupId)?subSumAmtMap.get(groupId):BigDecimal.ZERO;
		Object[] arr = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			String name = fields[i].getName();
			switch (name) {
				case "currency":
					arr[i] = curName;
					break;
				case "org":
					arr[i] = openOrgMap.get(groupAcctId);
					break;
				case "bank":
					arr[i] = bankCateMap.get(groupAcctId);
					break;
				case "acctnumber":
					arr[i] = groupAcctNumber;
					break;
				case "amount":
					// The combined value is written only to `amount`; the two parts stay
					// separately visible in `groupacctamount` and `subacctamoutsum`.
					arr[i] = sonacctispool?groupAmt.add(subSumAmt):groupAmt;
					break;
				case "sort":
					arr[i] = "1";
					break;
				case "color":
					arr[i] = "0";
					break;
				case "cur":
					arr[i] = acctGroup.getDynamicObject("currency").getLong("id");
					break;
				case "groupacctamount":
					arr[i] = groupAmt;
					break;
				case "subacctamoutsum":
					arr[i] = subSumAmt;
					break;
				case "acctgroup":
					arr[i] = acctGroup.getString("name");
					break;
				default:
					break;
			}
		}
		return arr;
	}

	/**
	 * Converts every row to the report currency, then appends one subtotal row per currency (sort
	 * "1", color "1") and a grand-total row (sort "2", color "3"). It also adds a `statcurrency`
	 * column holding the report currency id and sorts the result. `sortFields` must hold at least
	 * three names. `orgId` is not read.
	 */
	public static DataSet queryByCurrency(DynamicObject rptCurrency, Date balanceDate,long orgId, DataSet dataSet, String[] sortFields,long exchangeRateTableId, String currencyUnit) {
		List<Object[]> curList = new ArrayList<>();
		Long rptCurId =rptCurrency.getLong("id");
		// After conversion the dataset also carries `reportamount`, `reportgroupacctamount` and
		// `reportsubacctamoutsum`, which the grouping below sums.
		dataSet = getExChangeRateDs(dataSet, exchangeRateTableId, rptCurId, balanceDate, currencyUnit);
		// Grouping on a copy leaves `dataSet` intact for the union at the end.
		DataSet curGroup = dataSet.copy().groupBy(new String[] {"cur","currency"}).sum("amount").sum("groupacctamount")
				.sum("subacctamoutsum").sum("reportgroupacctamount").sum("reportsubacctamoutsum").sum("reportamount").finish();
		Iterator<Row> curIter = curGroup.iterator();
		Field[] fields = dataSet.getRowMeta().getFields();
		BigDecimal amtTotal = BigDecimal.ZERO;
		BigDecimal groupAmtTotal = BigDecimal.ZERO;
		BigDecimal subSumAmtTotal = BigDecimal.ZERO;
		while (curIter.hasNext()) {
			Row row = curIter.next();
			// Only the converted amounts feed the grand total; raw amounts of different currencies
			// are never added together.
			BigDecimal rowAmt = row.getBigDecimal("reportamount");
			BigDecimal rowGroupAmt = row.getBigDecimal("reportgroupacctamount");
			BigDecimal rowSubSumAmt = row.getBigDecimal("reportsubacctamoutsum");
			Object[] curArr = new Object[fields.length];
			for (int i = 0; i < fields.length; i++) {
				String name = fields[i].getName();
				switch (name) {
					case "currency":
						// The label is the currency name, a space and the localized subtotal word.
						// Because this label extends the name, it sorts after that currency's
						// detail rows, which carry the bare name.
						curArr[i] = row.getString("currency") + " " + ResManager.loadKDString("小计", "AccountMoneySumListDataPlugin_0", "tmc-mon-report");
						break;
					case "amount":
						curArr[i] = row.getBigDecimal("amount");
						break;
					case "sort":
						curArr[i] = "1";
						break;
					case "color":
						curArr[i] = "1";
						break;
					case "cur":
						curArr[i] = row.getLong("cur");
						break;
					case "groupacctamount":
						curArr[i] = row.getBigDecimal("groupacctamount");
						break;
					case "subacctamoutsum":
						curArr[i] = row.getBigDecimal("subacctamoutsum");
						break;
					case "reportamount":
						curArr[i] = rowAmt;
						break;
					case "reportgroupacctamount":
						curArr[i] = rowGroupAmt;
						break;
					case "reportsubacctamoutsum":
						curArr[i] = rowSubSumAmt;
						break;
					default:
						break;
				}
			}
			curList.add(curArr);
			// Each currency subtotal adds into the running grand totals. With CNY at 100 and USD
			// at 50 in report units, the grand total is 150.
			amtTotal = amtTotal.add(rowAmt);
			groupAmtTotal = groupAmtTotal.add(rowGroupAmt);
			subSumAmtTotal = subSumAmtTotal.add(rowSubSumAmt);
		}
		// The grand-total row leaves raw `amount`, `groupacctamount` and `subacctamoutsum` null
		// and sets only the report-currency sums.
		Object[] rptArr = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			String name = fields[i].getName();
			switch (name) {
				case "currency":
					rptArr[i] = ResManager.loadKDString("统计币种","AccountMoneySumListDataPlugin_1", "tmc-mon-report") + " " + ResManager
							.loadKDString("合计", "AccountMoneySumListDataPlugin_2", "tmc-mon-report");
					break;
				case "reportamount":
					rptArr[i] = amtTotal;
					break;
				case "sort":
					rptArr[i] = "2";
					break;
				case "color":
					rptArr[i] = "3";
					break;
				case "cur":
					rptArr[i] = rptCurId;
					break;
				case "reportgroupacctamount":
					rptArr[i] = groupAmtTotal;
					break;
				case "reportsubacctamoutsum":
					rptArr[i] = subSumAmtTotal;
					break;
				default:
					break;
			}
		}
		// The grand total is added last, but its position in the output comes from the `orderBy`
		// below, not from list order.
		curList.add(rptArr);
		DataSet totalDataSet = Algo.create("PoolMoneyService").createDataSet(curList, dataSet.getRowMeta());
		// The expression is the report currency id as a numeric literal, so every row, detail or
		// total, gets the same `statcurrency` value.
		DataSet allData = dataSet.union(totalDataSet).addField(String.valueOf(rptCurId), "statcurrency");
		// Sorting on `sort` first puts detail and subtotal rows (sort "1") before the grand total
		// (sort "2").
		return allData.orderBy(new String[] {"sort","currency", sortFields[0], sortFields[1], sortFields[2]});
	}


	/**
	 * Joins each row with the rate for converting its currency into the report currency through
	 * `exchangeRateTableId` on `balanceDate`. It adds three report columns computed as value times
	 * rate divided by `currencyUnit`. For example, an amount of 20000 at rate 7 with a unit of
	 * "10000" gives 14.
	 */
	private static DataSet getExChangeRateDs(DataSet dataSet, Long exchangeRateTableId, Long rptCurId, Date balanceDate, String currencyUnit) {
		// Collects the distinct currency ids present so that only their rates are fetched.
		DataSet currencySet = dataSet.copy().groupBy(new String[] {"cur"}).finish();
		List<Long> currencyIdList = new ArrayList<>(10);
		currencySet.iterator().forEachRemaining(v -> currencyIdList.add(v.getLong("cur")));
		// The join below matches the rate dataset's `tarcurrency` column against each row's `cur`.
		DataSet exChangeDataSet = TmcBusinessBaseHelper.getExChangeDataSetByTable(exchangeRateTableId, currencyIdList, rptCurId, balanceDate);
		List<String> dataSetFields = new ArrayList<>(10);
		dataSetFields.addAll(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
		dataSetFields.addAll(Arrays.asList(exChangeDataSet.getRowMeta().getFieldNames()));
		// Because `currencyUnit` is spliced into the expression text, it must be a numeric literal
		// or valid expression. The left join keeps rows that have no rate.
		return dataSet.leftJoin(exChangeDataSet).on("cur", "tarcurrency").select(dataSetFields.toArray(new String[0])).finish().
				addField("(groupacctamount*rate)/"+currencyUnit,"reportgroupacctamount").
				addField("(subacctamoutsum*rate)/"+currencyUnit,"reportsubacctamoutsum").
				addField("(amount*rate)/"+currencyUnit,"reportamount");
	}


	/**
	 * Like `queryByCurrency`, but rows are subtotalled per currency within each value of the
	 * `calcStyle` column (color "1"). Each `calcStyle` value also gets a cross-currency subtotal
	 * carrying only report amounts (color "2"), and a grand total is added (sort "2", color "3").
	 * `orgId` is not read, and `sortFields[0]` is not used in the ordering.
	 */
	public static DataSet queryByOthers(String calcStyle, DynamicObject reportCurrency, Date balanceDate, String[] sortFields, long orgId,DataSet dataSet ,long exchangeRateTableId, String currencyUnit) {
		Long rptCurId = reportCurrency.getLong("id");
		dataSet = getExChangeRateDs(dataSet, exchangeRateTableId, rptCurId, balanceDate, currencyUnit);
		// A style value that spans two currencies yields two rows here, which are merged into one
		// style subtotal below.
		DataSet calcGroup = dataSet.copy().groupBy(new String[] {"cur", "currency", calcStyle }).sum("amount")
				.sum("groupacctamount").sum("subacctamoutsum").sum("reportgroupacctamount").sum("reportsubacctamoutsum").sum("reportamount").finish();
		Iterator<Row> calcIter = calcGroup.iterator();
		Field[] fields = dataSet.getRowMeta().getFields();
		Map<String, BigDecimal[]> calcAmtMap = new HashMap<>();
		List<Object[]> calcTotalList = new ArrayList<>(10);
		while (calcIter.hasNext()) {
			Row row = calcIter.next();
			String rowStyle = row.getString(calcStyle);
			BigDecimal rowAmt = row.getBigDecimal("reportamount");
			BigDecimal rowGroupAmt = row.getBigDecimal("reportgroupacctamount");
			BigDecimal rowSubSumAmt = row.getBigDecimal("reportsubacctamoutsum");
			Object[] calcTotalArr = new Object[fields.length];
			for (int i = 0; i < fields.length; i++) {
				String name = fields[i].getName();
				switch (name) {
					case "currency":
						calcTotalArr[i] = row.getString("currency") + " " + ResManager.loadKDString("小计", "AccountMoneySumListDataPlugin_0", "tmc-mon-report");
						break;
					case "amount":
						calcTotalArr[i] = row.getBigDecimal("amount");
						break;
					case "sort":
						calcTotalArr[i] = "1";
						break;
					case "color":
						calcTotalArr[i] = "1";
						break;
					case "cur":
						calcTotalArr[i] = row.getLong("cur");
						break;
					case "groupacctamount":
						calcTotalArr[i] = row.getBigDecimal("groupacctamount");
						break;
					case "subacctamoutsum":
						calcTotalArr[i] = row.getBigDecimal("subacctamoutsum");
						break;
					case "reportamount":
						calcTotalArr[i] = rowAmt;
						break;
					case "reportgroupacctamount":
						calcTotalArr[i] = rowGroupAmt;
						break;
					case "reportsubacctamoutsum":
						calcTotalArr[i] = rowSubSumAmt;
						break;
					default:
						break;
				}
				// The `calcStyle` column keeps the group's raw value, so each currency subtotal
				// sorts among the detail rows of that style.
				if (calcStyle.equals(name)) {
					calcTotalArr[i] = rowStyle;
				}
			}
			calcTotalList.add(calcTotalArr);
			BigDecimal[] calcAmts = new BigDecimal[3];
			// For example, if style "A" has CNY at 100 and USD at 50 in report units, the entry
			// for "A" ends as [150, group sum, member sum].
			if(calcAmtMap.containsKey(rowStyle)) {
			    calcAmts = calcAmtMap.get(rowStyle);
			    calcAmts[0] = calcAmts[0].add(rowAmt);
			    calcAmts[1] = calcAmts[1].add(rowGroupAmt);
			    calcAmts[2] = calcAmts[2].add(rowSubSumAmt);
            } else {
                calcAmts[0] = rowAmt;
                calcAmts[1] = rowGroupAmt;
                calcAmts[2] = rowSubSumAmt;
            }
			calcAmtMap.put(rowStyle, calcAmts);
		}
		BigDecimal amtTotal = BigDecimal.ZERO;
		BigDecimal groupAmtTotal = BigDecimal.ZERO;
		BigDecimal subSumAmtTotal = BigDecimal.ZERO;
		// The map is a HashMap, so style subtotals are created in no fixed order; the final
		// `orderBy` places them.
		for (Map.Entry<String, BigDecimal[]> entry : calcAmtMap.entrySet()) {
			String calcKey = entry.getKey();
			BigDecimal[] amtArr = entry.getValue();
			BigDecimal styleAmt = amtArr[0];
			BigDecimal groupAmt = amtArr[1];
			BigDecimal subSumAmt = amtArr[2];
			amtTotal = amtTotal.add(styleAmt);
			groupAmtTotal = groupAmtTotal.add(groupAmt);
			subSumAmtTotal = subSumAmtTotal.add(subSumAmt);
			Object[] styleArr = new Object[fields.length];
			for (int i = 0; i < fields.length; i++) {
				String name = fields[i].getName();
				switch (name) {
					case "reportamount":
						styleArr[i] = styleAmt;
						break;
					case "sort":
						styleArr[i] = "1";
						break;
					case "color":
						styleArr[i] = "2";
						break;
					case "cur":
						styleArr[i] = rptCurId;
						break;
					case "reportgroupacctamount":
						styleArr[i] = groupAmt;
						break;
					case "reportsubacctamoutsum":
						styleArr[i] = subSumAmt;
						break;
					default:
						break;
				}
				// Rows with a null style value still get a subtotal, labelled with a leading space
				// and the subtotal word.
				if (calcStyle.equals(name)) {
					styleArr[i] = calcKey == null ? (" " + ResManager.loadKDString("小计", "AccountMoneySumListDataPlugin_0", "tmc-mon-report"))
							: (calcKey + " " + ResManager.loadKDString("小计", "AccountMoneySumListDataPlugin_0", "tmc-mon-report"));
				}
			}
			calcTotalList.add(styleArr);
		}
		// The grand total sums the style subtotals, which equals the sum of every currency-level
		// row.
		Object[] reportArr = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			String name = fields[i].getName();
			switch (name) {
				case "currency":
					reportArr[i] = ResManager.loadKDString("统计币种", "AccountMoneySumListDataPlugin_1", "tmc-mon-report") + " "
							+ ResManager.loadKDString("合计", "AccountMoneySumListDataPlugin_2", "tmc-mon-report");
					break;
				case "reportamount":
					reportArr[i] = amtTotal;
					break;
				case "sort":
					reportArr[i] = "2";
					break;
				case "color":
					reportArr[i] = "3";
					break;
				case "cur":
					reportArr[i] = rptCurId;
					break;
				case "reportgroupacctamount":
					reportArr[i] = groupAmtTotal;
					break;
				case "reportsubacctamoutsum":
					reportArr[i] = subSumAmtTotal;
					break;
				default:
					break;
			}
		}
		calcTotalList.add(reportArr);
		// The total rows reuse the converted dataset's meta, so their arrays match its column
		// order, including the three report columns.
		DataSet totalDataSet = Algo.create("PoolMoneyService").createDataSet(calcTotalList, dataSet.getRowMeta());
		DataSet union = dataSet.union(totalDataSet).addField(String.valueOf(rptCurId), "statcurrency");
		// Ordering by `calcStyle` before `currency` keeps each style's rows together. A style
		// subtotal label extends the style value, so it sorts after that style's rows.
		return union.orderBy(new String[] {"sort", calcStyle, "currency", sortFields[1], sortFields[2]});
	}

	/**
	 * Returns a dataset with no rows in the standard `FIELDS` and `DATA_TYPES` layout. It is used
	 * where callers expect a dataset rather than null.
	 */
	public static DataSet createEmptyDataSet() {
		RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATA_TYPES);
		return Algo.create("PoolMoneyService.createEmptyDataSet").createDataSet(new ArrayList<>(), rowMeta);
	}


}
