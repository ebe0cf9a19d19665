/*
 * Allocates the used amount and quantity of each project-cost material bill to cost objects in
 * proportion to the standard values of the bill's cost driver, then rewrites the bill's allocation
 * entries and status. matAlloc wraps doMatAlloc with an Algo context and an allocation report,
 * turning a thrown exception into status "0". doMatAlloc loads the bills and applies the cost
 * driver and dimension choices passed in params. It then gathers standard values, including
 * complex-driver values, and matches them to bills through matAllocDimDeal. After recording error
 * rows and computing each object's share, it hands the rows to allocResultSave inside a new
 * transaction. Error messages travel as Object[]{type, cost center id, text} in the result's
 * "errorMsg" list, which matAlloc copies into the report and then removes.
 */
package kd.macc.pct.mservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AllocReportHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.algox.function.AllocDimFilterFunction;
import kd.macc.pct.algox.function.MatAllocFunction;
import kd.macc.pct.algox.function.ProfitCenterFilterFunction;
import kd.macc.pct.algox.utils.MfgfeeAllocHelper;
import kd.macc.pct.mservice.api.PctMatAllocService;

/**
 * 项目成本物料耗用分配
 */
public class PctMatAllocServiceImpl implements PctMatAllocService {

    private static final Log logger = LogFactory.getLog(PctMatAllocServiceImpl.class);
    // 分配受益对象字段
    private static final String[] BENEF_COLUMNS = new String[]{"costobject", "value"};
    // 分配字段
    private static final String[] ALLOC_COLUMNS = new String[]{"id", "billno", "costdriver", "costdrivername", "costcenter",
            "costcentername", "profitcenter", "material", "project", "matprecision", "baseqty", "amount", "allocdim"};

    /**
     * Prefix for the cost object's own dimension columns. For example, dimension "project" becomes
     * "costobjectproject", so it does not clash with the bill's column of the same name after the
     * joins in matAllocDimDeal.
     */
    private static final String COSTOBJECT_DIM_PRE = "costobject";

    /**
     * The id list is appended as a literal "(...)" string built by setToSql. The four parameters
     * are allocation status, bill status, current user and allocation date.
     */
    private static final String BILL_UPDATE_ALLOC_SQL = "update t_pct_matalloc set fallocstatus=?,fbillstatus=?,falloctype='1',falloctor=?,fallocatedate=? where fid in ";
    /**
     * The nine placeholders match the Object[] built per row in allocResultSave: bill id, new
     * entry id, cost object, amount, qty, alloc value, element, subelement, seq.
     */
    private static final String INSERT_BILL_ALLOC_DETAIL = "insert into t_pct_matallocentry(fid,fentryid,fcostobejctentryid,famount,fqty,fallocvalue,felemententryid,fsubelemententryid,fseq) values(?,?,?,?,?,?,?,?,?)";
    /**
     * Runs before the inserts, so a rerun replaces a bill's entries rather than adding to them.
     */
    private static final String DELETE_BILL_ALLOC_DETAIL = "delete from t_pct_matallocentry  where fid in ";
    private static final String UPDATE_BILL_COSTDRIVER = "update t_pct_matalloc set fcostdriverid=? where fid = ?";
    private static final String UPDATE_BILL_ALLOCDIM = "update t_pct_matalloc set fallocdim=? where fid = ?";
    /**
     * Fallback when the cost account's currency yields no amount precision.
     */
    private static final int DEFAULT_AMT_PRECISION = 2;
    // 已保存
    private static final String BILL_STATUS_SAVED = "A";
    // 已审核
    private static final String BILL_STATUS_AUDITED = "C";

    /**
     * The finally block handles both outcomes. It registers the check items, copies every
     * collected error into the report, saves it, and returns the report status and id in place of
     * the raw messages.
     */
    @Override
    public Map<String, Object> matAlloc(Long orgId, Long costaccountId, Long periodId, List<Long> allocIds,
                                        Map<String, Object> params) {
        // Stays null only if something other than an Exception escapes doMatAlloc, which is why
        // the finally block checks for null.
        Map<String, Object> result = null;
        Tuple2<Boolean, String> groupCostaccountType = GroupCostHelper.getGroupCostaccountType(costaccountId);
        Long currencyId = CurrencyHelper.getCurrency(costaccountId);
        // A missing currency is passed as 0. The report is created before the work starts so the
        // finally block can save it in every case.
        AllocReport report = AllocReportHelper.initReport(orgId, costaccountId, periodId, (null == currencyId ? 0L : currencyId), "11", "pct");
        try (AlgoContext ctx = Algo.newContext()) {
            logger.info("项目成本材料耗用分配开始");
            result = doMatAlloc(orgId, costaccountId, periodId, allocIds, groupCostaccountType, params);
            // Status "1" is also set when doMatAlloc returned early with error messages; those
            // messages reach the caller only through the report.
            result.put("status", "1");
        } catch (Exception ex) {
            logger.error("项目成本材料耗用分配发生异常", ex);
            // Any messages doMatAlloc had gathered are lost here. The caller gets status "0" and
            // one type "4" message with cost center 0.
            result = new HashMap<>(0);
            result.put("status", "0");
            List<Object[]> errorMsgs = new ArrayList<>(10);
            errorMsgs.add(new Object[]{"4", 0L, ResManager.loadKDString("物料费用分配失败。", "PctMatAllocServiceImpl_0", "macc-pct-mservice")});
            result.put("errorMsg", errorMsgs);
            // Returning from catch still runs finally, so this failure message is written to the
            // report before it is removed from result.
            return result;
        } finally {
            // Check item codes 6, 3 and 4 match the type codes doMatAlloc puts in its error
            // messages.
            AllocReportHelper.addCheckItem(report, "6", ResManager.loadKDString("获取复合成本动因分配标准值。", "PctMatAllocServiceImpl_5", "macc-pct-mservice"));
            AllocReportHelper.addCheckItem(report, "3", ResManager.loadKDString("未维护分配标准或未匹配到分配标准值。", "PctMatAllocServiceImpl_6", "macc-pct-mservice"));
            AllocReportHelper.addCheckItem(report, "4", ResManager.loadKDString("分配标准值合计值等于0。", "PctMatAllocServiceImpl_7", "macc-pct-mservice"));
            if (null != result) {
                // Each entry must be {String type, Long cost center id, String text}, as built by
                // getErrorMsgObj and the catch block.
                List<Object[]> errorMsgs = (List<Object[]>) result.get("errorMsg");
                if (!CadEmptyUtils.isEmpty(errorMsgs)) {
                    for (Object[] errorMsg : errorMsgs) {
                        AllocReportHelper.addCheckDatail(report, (String) errorMsg[0], (Long) errorMsg[1], (String) errorMsg[2]);
                    }
                }
            }
            AllocReportHelper.saveReport(report);
            if (null != result) {
                // Removed after saving, so callers see only status, reportStatus and reportId.
                result.remove("errorMsg");
                result.put("reportStatus", report.getStatus());
                result.put("reportId", report.getReportId());
            }
        }
        return result;
    }

    private Map<String, Object> doMatAlloc(Long orgId, Long costaccountId, Long periodId, List<Long> allocIds,
                                           Tuple2<Boolean, String> groupCostaccountType, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(10);
        List<Object[]> errorMsgs = new ArrayList<>(10);
        // The list is put into the result first, so every early return below still carries the
        // messages gathered so far.
        result.put("errorMsg", errorMsgs);
        Integer amtprecision = CurrencyHelper.getAmtprecision(costaccountId);
        if (amtprecision == null) {
            amtprecision = DEFAULT_AMT_PRECISION;
        }

        // The same filter is reused in matAllocDimDeal to read the bills' dimension columns.
        QFilter idfilter = new QFilter("id", "in", allocIds);
        // useqty and useamount are renamed baseqty and amount; these are the totals that are split
        // among cost objects.
        DataSet allocBills = QueryServiceHelper.queryDataSet("pct_matalloc", "pct_matalloc",
                "id,billno,costcenter,costdriver,costdriver.name costdrivername,costcenter.name costcentername,profitcenter,material,project,"
                        + "material.baseunit.precision matprecision,useqty as baseqty,useamount as amount,allocdim",
                idfilter.toArray(), null);
        // Overrides are applied before driver ids are collected, so standard values are fetched
        // for the chosen drivers, not the stored ones.
        allocBills = dealCostdriver(allocBills, params);
        allocBills = dealAllocdim(allocBills, params);
        Set<Long> costDriverIds = new HashSet<>(10);
        Set<Long> materialIds = new HashSet<>(10);
        Set<String> allocDimSet = new HashSet<>(6);
        // Iterates a copy so allocBills stays available for the joins below.
        allocBills.copy().forEach(s -> {
            costDriverIds.add(s.getLong("costdriver"));
            materialIds.add(s.getLong("material"));

            String allocDim = s.getString("allocdim");
            if (!CadEmptyUtils.isEmpty(allocDim)) {
                // For example, "project, lot" yields "project" and "lot" after trimming; blank
                // pieces are skipped. The union across all bills decides the branch taken in
                // matAllocDimDeal.
                String[] split = allocDim.split(",");
                for (String arr : split) {
                    if (!CadEmptyUtils.isEmpty(arr)) {
                        allocDimSet.add(arr.trim());
                    }
                }
            }
        });
        String complexDiyNestTips = null;
        // 计算分配标准值
        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
        // Standard values per cost object for every collected driver, restricted to the "pct"
        // application.
        DataSet stdValueDiy = mfgfeeAllocHelper
                .getCostObjectStdData(orgId, costaccountId, periodId, "pct", costDriverIds, groupCostaccountType);
        try {
            // 获取复合成本动因受益对象分配值
            DataSet complexDs = mfgfeeAllocHelper.getComplexValueDiy(orgId, costaccountId, periodId,
                    "pct", new ArrayList<>(costDriverIds), "COSTOBJECT", false, groupCostaccountType);
            if (complexDs != null) {
                // Placeholder id, billno, billtypenum and unit columns give the complex rows the
                // same column list as stdValueDiy, which the union below needs.
                complexDs = complexDs
                        .select("costdriver,0L as id,'' as billno,org,manuorg,costcenter,costobject,project,value,'' as billtypenum,0 as unit");
                stdValueDiy = stdValueDiy.union(complexDs);
            }
        } catch (Exception e) {
            logger.error("复合成本动因无法获取分配标准值", e);
            complexDiyNestTips = ResManager.loadKDString("获取复合成本动因分配标准值失败。", "PctMatAllocServiceImpl_1", "macc-pct-mservice");
        }
        if (complexDiyNestTips != null) {
            errorMsgs.add(new Object[]{"6", 0L, complexDiyNestTips});
            return result;
        }
        // Sums value per driver, org, manufacturing org, cost center, cost object and project. An
        // object that appears in both the ordinary and complex sources therefore contributes one
        // combined value.
        stdValueDiy = stdValueDiy.executeSql(
                "select costdriver,org,manuorg,costcenter,costobject,project,sum(value) value group by costdriver,org,manuorg,costcenter,costobject,project");

        stdValueDiy = stdValueDiy.select("costdriver,org,manuorg,costcenter,costobject,project,value");

        // Yields rows of bill id, profit center, allocdim, cost object and value for each matching
        // standard value.
        DataSet allocResult = matAllocDimDeal(orgId, costaccountId, allocDimSet, allocBills, stdValueDiy, idfilter);

        // The left join keeps bills with no match; their costobject and value are null, which the
        // checks below report.
        allocResult = allocBills.leftJoin(allocResult).on("id", "id").select(ALLOC_COLUMNS, BENEF_COLUMNS).finish();

        try (
                // 分配标准为空
                DataSet withoutStandard = allocResult.copy().filter("costdriver=0")) {
            getErrorMsgObj(withoutStandard, errorMsgs, "3",
                    ResManager.loadKDString("单据编号%s未维护分配标准。", "PctMatAllocServiceImpl_2", "macc-pct-mservice"), false);
        }
        // 分配标准值未找到
        try (DataSet withqtyStandard = allocResult.copy().filter("costdriver>0 and costobject is null")) {
            getErrorMsgObj(withqtyStandard, errorMsgs, "3",
                    ResManager.loadKDString("单据编号%1$s，分配标准“%2$s”未匹配到分配标准值。", "PctMatAllocServiceImpl_3", "macc-pct-mservice"), true);
        }
        // 按单据分组求总的分配标准值
        DataSet billTotalValue = allocResult.copy().groupBy(new String[]{"id"}).sum("value", "totalvalue").finish();
        // The inner join attaches each bill's total to every one of its rows.
        allocResult = allocResult.join(billTotalValue, JoinType.INNER).on("id", "id")
                .select(allocResult.getRowMeta().getFieldNames(), new String[]{"totalvalue"}).finish();
        // 如果总的分配标准值为0
        DataSet totalValueEqualsZero = allocResult.copy().filter("totalvalue=0");
        getErrorMsgObj(totalValueEqualsZero, errorMsgs, "4",
                ResManager.loadKDString("单据编号%1$s，分配标准“%2$s”分配标准值合计值等于0。", "PctMatAllocServiceImpl_4", "macc-pct-mservice"), true);
        // 过滤掉分配标准值为0的
        allocResult = allocResult.filter("totalvalue!=0 and value!=0 and costobject>0");
        if (allocResult.isEmpty()) {
            return result;
        }
        // For example, amount 500 with values 30 and 70 out of 100 gives 150 and 350; allocqty
        // splits baseqty the same way.
        allocResult = allocResult.addField("amount*value/totalvalue", "allocamount");
        allocResult = allocResult.addField("baseqty*value/totalvalue", "allocqty");
        // seq starts at 0 for every row and is written as the entry's fseq.
        allocResult = allocResult.addField("0", "seq");

        // 批量获取物料的费用要素
        Map<Long, Long[]> materialEleMap = loadSubElementByMaterials(materialIds, orgId);

        // 按单据分组处理分配结果
        allocResult = allocResult.groupBy(new String[]{"id"}).reduceGroup(new MatAllocFunction(allocResult.getRowMeta(), amtprecision));

        // Runs in a transaction opened by TX.requiresNew, so the deletes, status updates and
        // inserts in allocResultSave are grouped together.
        try (TXHandle handler = TX.requiresNew()) {
            allocResultSave(allocResult, params, materialEleMap);
        }
        return result;
    }

    /**
     * 分配维度处理
     */
    private DataSet matAllocDimDeal(Long orgId, Long costaccountId, Set<String> allocDimSet, DataSet allocBills,
                                    DataSet stdValueDiy, QFilter idfilter) {
        DataSet allocResult;
        // With no dimensions, bills match standard rows on driver and cost center only.
        if (allocDimSet.isEmpty()) {
            allocResult = allocBills.join(stdValueDiy, JoinType.INNER).on("costdriver", "costdriver")
                    .on("costcenter", "costcenter")
                    .select(new String[]{"id", "profitcenter", "allocdim"}, BENEF_COLUMNS).finish();
        } else if (allocDimSet.size() == 1 && allocDimSet.contains("project")) {
            // With "project" as the only dimension, bills that have a project match standard rows
            // of that project only. Bills with project 0 match every project under their driver
            // and cost center, and the two results are unioned.
            DataSet billProjectExistDs = allocBills.copy().filter("project>0");
            DataSet billProjectNotExistDs = allocBills.copy().filter("project=0");

            DataSet allocPJResult = billProjectExistDs.join(stdValueDiy, JoinType.INNER).on("costdriver", "costdriver")
                    .on("costcenter", "costcenter").on("project", "project")
                    .select(new String[]{"id", "profitcenter", "allocdim"}, BENEF_COLUMNS).finish();
            DataSet allocPJNResult = billProjectNotExistDs.join(stdValueDiy, JoinType.INNER).on("costdriver", "costdriver")
                    .on("costcenter", "costcenter")
                    .select(new String[]{"id", "profitcenter", "allocdim"}, BENEF_COLUMNS).finish();

            allocResult = allocPJResult.union(allocPJNResult);
        } else {
            // For any other dimension set, the driver and cost center match comes first. Each
            // bill's dimension values are then compared with each cost object's by
            // AllocDimFilterFunction.
            allocResult = allocBills.join(stdValueDiy, JoinType.INNER).on("costdriver", "costdriver")
                    .on("costcenter", "costcenter")
                    .select(new String[]{"id", "profitcenter", "allocdim"}, BENEF_COLUMNS).finish();
            Set<Long> costObjectIds = new HashSet<>(256);
            allocResult.copy().forEach(s -> {
                Long coId = s.getLong("costobject");
                if (!CadEmptyUtils.isEmpty(coId)) {
                    costObjectIds.add(coId);
                }
            });
            if (!costObjectIds.isEmpty()) {
                QFilter qfCostObjectId = new QFilter("id", "in", costObjectIds);
                List<String> costObjectFields = new ArrayList<>();
                costObjectFields.add("id");
                allocDimSet.forEach(dim -> {
                    // 字段处理
                    String tarDim = dim;
                    // The project dimension is read from the cost object's projectnumber but still
                    // aliased as "costobjectproject".
                    if ("project".equals(dim)) {
                        tarDim = "projectnumber";
                    }
                    costObjectFields.add(tarDim + " as " + COSTOBJECT_DIM_PRE + dim);
                });
                DataSet costObjectData = QueryServiceHelper.queryDataSet("pct_matalloc_costobject_dim", "cad_costobject",
                        String.join(",", costObjectFields), qfCostObjectId.toArray(), null);
                List<String> coDimFields = allocDimSet.stream().map(dim -> COSTOBJECT_DIM_PRE + dim).collect(Collectors.toList());

                allocResult = allocResult.leftJoin(costObjectData).on("costobject", "id")
                        .select(allocResult.getRowMeta().getFieldNames(), coDimFields.toArray(new String[0])).finish();
                // 单据表的分配维度
                StringBuilder billAllocFields = new StringBuilder();
                billAllocFields.append("id");
                for (String dim : allocDimSet) {
                    billAllocFields.append(",");
                    // Lot is read from the bill's lotcoderule and aliased "lot", so it lines up
                    // with "costobjectlot" from the cost object side.
                    if ("lot".equals(dim)) {
                        // 批号
                        billAllocFields.append("lotcoderule as lot");
                        continue;
                    }
                    billAllocFields.append(dim);
                }
                DataSet billDimDs = QueryServiceHelper.queryDataSet("pct_matalloc_bill_dim", "pct_matalloc",
                        billAllocFields.toString(), idfilter.toArray(), null);
                allocResult = allocResult.leftJoin(billDimDs).on("id", "id")
                        .select(allocResult.getRowMeta().getFieldNames(), allocDimSet.toArray(new String[0])).finish();
                // Groups by bill so AllocDimFilterFunction sees all candidate cost objects of one
                // bill together.
                allocResult = allocResult.groupBy(new String[]{"id"})
                        .reduceGroup(new AllocDimFilterFunction(allocResult.getRowMeta()));
                // Both the bill-side and the prefixed cost-object-side dimension columns are
                // removed, restoring the column list that the join in doMatAlloc selects from.
                List<String> removeFields = new ArrayList<>(10);
                for (String dim : allocDimSet) {
                    removeFields.add(COSTOBJECT_DIM_PRE + dim);
                    removeFields.add(dim);
                }
                allocResult = allocResult.removeFields(removeFields.toArray(new String[0]));
            }
        }
        // 判断是否利润中心核算
        boolean isProfitCenter = ProfitCenterHelper.isProfitCenterCostAccount(costaccountId);
        if (isProfitCenter) {
            //按利润中心过滤分配
            allocResult = dealCostobjectFilter(allocResult, orgId);
        }
        return allocResult;
    }

    /**
     * Remote call to the cad SubElementAndMatService for the given org, the material ids, the
     * current date and the flag true. The cast assumes each array holds the element at index 0 and
     * the subelement at index 1.
     */
    private static Map<Long, Long[]> loadSubElementByMaterials(Set<Long> materialIds, Long orgId) {
        return (Map<Long, Long[]>) DispatchServiceHelper.invokeBizService("macc",
                "cad", "SubElementAndMatService", "getSubElementByOrg", new Object[]{orgId, materialIds, new Date(), true});
    }

    private void allocResultSave(DataSet allocResult, Map<String, Object> params, Map<Long, Long[]> materialEleMap) {
        Set<Long> sucIds = new HashSet<>(10);
        List<Object[]> entrys = new ArrayList<>();
        // Builds one insert row per allocated cost object and records which bills produced any
        // rows.
        for (Row row : allocResult) {
            Long materialId = row.getLong("material");
            Long[] elementArr = materialEleMap.get(materialId);
            Long elementId = elementArr != null ? elementArr[0] : 0L;
            Long subElementId = elementArr != null ? elementArr[1] : 0L;
            // Field order must match the INSERT placeholders; each row gets a freshly generated
            // entry id.
            entrys.add(new Object[]{row.getLong("id"), ID.genLongId(), row.getLong("costobject"), row.getBigDecimal("allocamount"),
                    row.getDouble("allocqty"), row.getDouble("value"), elementId, subElementId, row.getDouble("seq")});
            sucIds.add(row.getLong("id"));
        }
        // With no rows, nothing is deleted or updated, so bills without results keep their
        // previous entries and status.
        if (sucIds.isEmpty()) {
            return;
        }
        // Defaults to confirmed and audited. A "status" in params overrides the allocation status,
        // and any value other than confirmed makes the bill status saved ("A").
        String allocStatus = ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue();
        String billStatus = BILL_STATUS_AUDITED;
        if (params != null && params.get("status") != null) {
            allocStatus = params.get("status").toString();
        }
        if (!ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(allocStatus)) {
            billStatus = BILL_STATUS_SAVED;
        }

        // One user and timestamp are shared by all chunks.
        Object[] updateParams = new Object[]{allocStatus, billStatus, RequestContext.get().getCurrUserId(), new Date()};
        // sql参数过多，需要进行切割
        List<List<Long>> splitIds = Lists.partition(new ArrayList<>(sucIds), 1000);
        for (List<Long> splitId : splitIds) {
            String ids = setToSql(splitId);
            // 删除分配明细并修改单据的分配状态
            DB.execute(DBRoute.of("cal"), DELETE_BILL_ALLOC_DETAIL + ids);
            DB.execute(DBRoute.of("cal"), BILL_UPDATE_ALLOC_SQL + ids, updateParams);
        }
        if (!entrys.isEmpty()) {
            // sql参数过多，需要进行切割
            List<List<Object[]>> splitLists = Lists.partition(entrys, 1000);
            for (List<Object[]> splitList : splitLists) {
                DB.executeBatch(DBRoute.of("cal"), INSERT_BILL_ALLOC_DETAIL, splitList);
            }
        }
        // The chosen drivers are persisted only for bills that actually received allocation rows.
        if (params != null && params.get("costdriver") != null) {
            Map<Long, Long> costdriverMap = (Map<Long, Long>) params.get("costdriver");
            List<Object[]> costdriverParams = new ArrayList<>();
            for (Long id : sucIds) {
                Long costdriverId = costdriverMap.get(id);
                if (costdriverId != null) {
                    costdriverParams.add(new Object[]{costdriverId, id});
                }
            }
            if (!costdriverParams.isEmpty()) {
                List<List<Object[]>> splitLists = Lists.partition(costdriverParams, 1000);
                for (List<Object[]> splitList : splitLists) {
                    DB.executeBatch(DBRoute.of("cal"), UPDATE_BILL_COSTDRIVER, splitList);
                }
            }
        }
        // 更新单据的分配维度
        if (params != null && params.get("allocdim") != null) {
            Map<Long, String> allocdimMap = (Map<Long, String>) params.get("allocdim");
            List<Object[]> allocdimParams = new ArrayList<>();
            for (Long id : sucIds) {
                String allocdimVal = allocdimMap.get(id);
                if (allocdimVal != null) {
                    allocdimParams.add(new Object[]{allocdimVal, id});
                }
            }
            if (!allocdimParams.isEmpty()) {
                List<List<Object[]>> splitLists = Lists.partition(allocdimParams, 1000);
                for (List<Object[]> splitList : splitLists) {
                    DB.executeBatch(DBRoute.of("cal"), UPDATE_BILL_ALLOCDIM, splitList);
                }
            }
        }
    }

    /**
     * 利润中心核算时过滤受益对象
     */
    private DataSet dealCostobjectFilter(DataSet billDs, long billOrgId) {
        Set<Long> costObjectIds = new HashSet<>(256);

        // Reads from a copy so billDs can still be joined afterwards.
        try (DataSet billDsCopy = billDs.copy()) {
            for (Row row : billDsCopy) {
                costObjectIds.add(row.getLong("costobject"));
            }
        }
        // With no cost objects there is nothing to look up, so the input is returned unchanged.
        if (costObjectIds.isEmpty()) {
            return billDs;
        }
        QFilter qfCostObjectId = new QFilter("id", "in", costObjectIds);
        // Adds each cost object's profit center as pfid for the per-bill filter below.
        DataSet costObjectData = QueryServiceHelper.queryDataSet("macc-innerAlloc", "cad_costobject",
                "id,billno as costobjectnumber,profitcenter pfid", qfCostObjectId.toArray(), null);
        billDs = billDs.leftJoin(costObjectData).on("costobject", "id")
                .select(billDs.getRowMeta().getFieldNames(), new String[]{"pfid"}).finish();
        // ProfitCenterFilterFunction handles each bill's rows as a group. Rows whose costobject
        // comes out null are dropped, and the helper pfid column is removed.
        return billDs.groupBy(new String[]{"id"})
                .reduceGroup(new ProfitCenterFilterFunction(billDs.getRowMeta(), new String[]{"costobject"}))
                .filter("costobject is not null").removeFields(new String[]{"pfid"});
    }

    /**
     * Adds one message per row, carrying the cost center id. With containDriver, the driver name
     * fills %2$s after the bill number in %1$s.
     */
    private void getErrorMsgObj(DataSet result, List<Object[]> errorMsgs, String type, String errorMsg, boolean containDriver) {
        for (Row row : result) {
            if (containDriver) {
                errorMsgs.add(
                        new Object[]{type, row.getLong("costcenter"), String.format(errorMsg, row.getString("billno"), row.get("costdrivername"))});
            } else {
                errorMsgs.add(new Object[]{type, row.getLong("costcenter"), String.format(errorMsg, row.getString("billno"))});
            }
        }
    }

    /**
     * 处理前端重新选择了分配动因,重新替换分配动因的id和名称
     */
    private DataSet dealCostdriver(DataSet allocBills, Map<String, Object> params) {
        // params "costdriver" maps bill id to a chosen driver id; the bills listed there get that
        // driver and its name.
        if ((params != null) && params.containsKey("costdriver")) {
            Map<Long, Long> costdriverMap = (Map<Long, Long>) params.get("costdriver");
            RowMeta rowMeta = new RowMeta(new Field[]{new Field("bid", DataType.LongType), new Field("bcostdriver", DataType.LongType)});
            DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);
            for (Map.Entry<Long, Long> entry : costdriverMap.entrySet()) {
                builder.append(new Object[]{entry.getKey(), entry.getValue()});
            }
            DataSet cbResult = builder.build();
            // Looks up names only for the chosen drivers; a driver with no record leaves
            // bcostdrivername null.
            QFilter filter = new QFilter("id", "in", costdriverMap.values());
            DataSet costdriverDs = QueryServiceHelper.queryDataSet("costdriver", "cad_costdriver", "id,name as bcostdrivername", filter.toArray(), null);
            cbResult = cbResult.leftJoin(costdriverDs).on("bcostdriver", "id")
                    .select(cbResult.getRowMeta().getFieldNames(), new String[]{"bcostdrivername"}).finish();
            allocBills = allocBills.leftJoin(cbResult).on("id", "bid")
                    .select(allocBills.getRowMeta().getFieldNames(), new String[]{"bcostdriver", "bcostdrivername"}).finish();
            List<String> fields = new ArrayList<>(Arrays.asList(allocBills.getRowMeta().getFieldNames()));
            fields.remove("bcostdriver");
            fields.remove("bcostdrivername");
            fields.remove("costdriver");
            fields.remove("costdrivername");
            // The override wins only when present. For example, bill 100 mapped to driver 7 gets
            // driver 7, while bills not in the map keep their stored driver and name.
            fields.add("case when bcostdriver is not null then bcostdriver else costdriver end costdriver");
            fields.add("case when bcostdrivername is not null then bcostdrivername else costdrivername end costdrivername");
            allocBills = allocBills.select(fields.toArray(new String[0]));
        }
        return allocBills;
    }

    /**
     * 处理分配维度的赋值，前端重新选择了分配维度
     *
     * @param allocBills 待分配的单据集
     * @param params     参数
     */
    private DataSet dealAllocdim(DataSet allocBills, Map<String, Object> params) {
        // params "allocdim" maps bill id to a comma-separated dimension string that replaces the
        // stored one.
        if ((params != null) && params.containsKey("allocdim")) {
            Map<Long, String> allocdimMap = (Map<Long, String>) params.get("allocdim");
            RowMeta rowMeta = new RowMeta(new Field[]{new Field("bid", DataType.LongType), new Field("ballocdim", DataType.StringType)});
            DataSetBuilder builder = Algo.create(getClass().getName() + "_allocdim").createDataSetBuilder(rowMeta);
            for (Map.Entry<Long, String> entry : allocdimMap.entrySet()) {
                builder.append(new Object[]{entry.getKey(), entry.getValue()});
            }
            DataSet dimResult = builder.build();
            allocBills = allocBills.leftJoin(dimResult).on("id", "bid")
                    .select(allocBills.getRowMeta().getFieldNames(), new String[]{"ballocdim"}).finish();
            List<String> fields = new ArrayList<>(Arrays.asList(allocBills.getRowMeta().getFieldNames()));
            fields.remove("ballocdim");
            fields.remove("allocdim");
            // A bill absent from the map, or mapped to null, keeps its stored allocdim.
            fields.add("case when ballocdim is not null then ballocdim else allocdim end allocdim");
            allocBills = allocBills.select(fields.toArray(new String[0]));
        }
        return allocBills;
    }

    /**
     * 拼接成可以用于sql查询的代码,id在1000以内可以直接查询
     */
    public static String setToSql(List<Long> ids) {
        // An empty list yields "(-1)", so the IN clause stays syntactically valid.
        if (CadEmptyUtils.isEmpty(ids)) {
            return "(-1)";
        }
        StringBuilder sql = new StringBuilder();
        sql.append('(');
        for (Long id : ids) {
            sql.append(id).append(',');
        }
        // Removes the trailing comma; for example, [3, 8] becomes "(3,8)".
        sql.deleteCharAt(sql.length() - 1);
        sql.append(')');
        return sql.toString();
    }

}
