-- 示例数据：核算组织100，成本账簿200（币别300，金额精度2），期间400
insert into bd_currency values(300, 2);
insert into cad_costaccount(id, currency) values(200, 300);
insert into bos_costcenter values(2001, 'CC01', '加工车间', 100, 0), (2002, 'CC02', '装配车间', 100, 0),
    (2003, 'CC03', '机修车间', 100, 0), (2004, 'CC04', '动力车间', 100, 0);
insert into cad_costdriver values(5001, '工时', 6001), (5002, '机时', 6001), (5003, '综合工时', 6001);
insert into cad_costdrivercomponent values(5003, 5001, 0.5), (5003, 5002, 0.5);
insert into bd_material values(7001, 2);
insert into cad_matelement values(100, 7001, 8001, 8101);
insert into bd_expenseitem values(8501, 'FY01', '电费'), (8502, 'FY02', '水费');
insert into bd_project values(9001, 300, 9501), (9002, 300, 9501);
insert into cad_costobject values(3001, 'CO-001', 0, 9001, 'L1', 9601), (3002, 'CO-002', 0, 9001, 'L2', 9602),
    (3003, 'CO-003', 0, 9002, 'L1', 0);

-- 成本对象上录入的分配标准值
insert into t_cad_stdvaluediy(id, billno, billtypenum, org, manuorg, costaccount, period, appnum, costdriver,
    costcenter, costobject, project, value) values
    (4001, 'SV-001', 'cad_stdvalue', 100, 100, 200, 400, 'pct', 5001, 2001, 3001, 9001, 30),
    (4001, 'SV-001', 'cad_stdvalue', 100, 100, 200, 400, 'pct', 5001, 2001, 3002, 9001, 70),
    (4001, 'SV-001', 'cad_stdvalue', 100, 100, 200, 400, 'pct', 5001, 2001, 3003, 9002, 50),
    (4001, 'SV-001', 'cad_stdvalue', 100, 100, 200, 400, 'pct', 5002, 2001, 3001, 9001, 1),
    (4001, 'SV-001', 'cad_stdvalue', 100, 100, 200, 400, 'pct', 5002, 2001, 3002, 9001, 2),
    (4001, 'SV-001', 'cad_stdvalue', 100, 100, 200, 400, 'pct', 5002, 2003, 3003, 9002, 0);
-- 各成本中心的工时
insert into t_cad_stdvaluenotdiy values(100, 100, 200, 400, 'pct', 5001, 2001, 60),
    (100, 100, 200, 400, 'pct', 5001, 2002, 30), (100, 100, 200, 400, 'pct', 5001, 2003, 40);
-- 成本中心间分配标准：动力车间的电费分给加工车间和机修车间，机修车间的电费分给装配车间并保留一部分；
-- 成本中心组1501（机修车间）的水费分给装配车间，机修车间因此有两个分配标准
insert into t_sca_mfgfeeallocstd values(1401, 'STD-001', 'C', 'pct', 100, 100, 200, 2004, 0, true),
    (1402, 'STD-002', 'C', 'pct', 100, 100, 0, 2003, 0, true),
    (1403, 'STD-003', 'C', 'pct', 100, 100, 0, 0, 1501, false);
insert into t_sca_mfgfeeallocstdentry values(1401, null, 8501, 5001, 2001), (1401, null, 8501, 5001, 2003),
    (1402, null, 8501, 5001, 2002), (1402, null, 8501, 5001, 2003), (1403, null, 8502, 5001, 2002);
insert into cad_costcentergroup values(1501, 100, 2003);

-- 材料耗用分配单：MA-001不限维度，MA-002按项目，MA-003没有分配标准
insert into t_pct_matalloc(fid, fbillno, fcostcenterid, fcostdriverid, fmaterialid, fprojectid, fuseqty, fuseamount,
    fallocdim) values(1101, 'MA-001', 2001, 5001, 7001, 0, 10, 1000, null),
    (1102, 'MA-002', 2001, 5001, 7001, 9001, 5, 500, 'project'),
    (1103, 'MA-003', 2001, 0, 7001, 0, 1, 100, null);
-- 成本中心内费用分配单：CI-001按项目、机时，CI-002按复合成本动因，CI-003的分配标准值合计为0
insert into t_pct_costcenterinalloc(fid, fbillno, fbenefcostcenterid, fcostdriverid, fprojectnumberid, famount)
    values(1201, 'CI-001', 2001, 5002, 9001, 300), (1202, 'CI-002', 2001, 5003, 0, 1000),
    (1203, 'CI-003', 2003, 5002, 0, 100);
-- 成本中心间费用分配单：CA-001动力车间的电费，CA-002机修车间的水费
insert into t_pct_costcenteralloc(fid, fbillno, fmanuorgid, fcostcenterid, famount, fexpenseitemid)
    values(1301, 'CA-001', 100, 2004, 1000, 8501), (1302, 'CA-002', 100, 2003, 100, 8502);
