-- 字典初始数据。每次启动执行，(p_code, code) 唯一键使重复执行不产生重复行。
INSERT IGNORE INTO dic_dictionary (p_code, code, title) VALUES ('SERVICE_TYPE', '1', 'HTTP');
