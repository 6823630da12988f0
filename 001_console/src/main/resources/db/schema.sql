-- 文件下载平台表结构（MariaDB）。每次启动执行，只建不存在的表。

CREATE TABLE IF NOT EXISTS dic_dictionary (
    id          BIGINT       NOT NULL AUTO_INCREMENT COMMENT '表 id',
    p_code      VARCHAR(64)  NOT NULL COMMENT '父级编码（字典类型）',
    code        VARCHAR(64)  NOT NULL COMMENT '字典项编码',
    title       VARCHAR(255) NOT NULL COMMENT '字典项名称',
    PRIMARY KEY (id),
    UNIQUE KEY uk_dic_dictionary_p_code_code (p_code, code)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '公共字典';

CREATE TABLE IF NOT EXISTS service_define (
    service_id         BIGINT       NOT NULL AUTO_INCREMENT COMMENT '表 id',
    service_name       VARCHAR(255)          DEFAULT NULL COMMENT '服务名称',
    service_desc       VARCHAR(1024)         DEFAULT NULL COMMENT '服务描述',
    service_type       INT                   DEFAULT NULL COMMENT '服务类型，字典 SERVICE_TYPE',
    business_center_id VARCHAR(64)           DEFAULT NULL COMMENT '业务中心id',
    create_time        DATETIME              DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    create_user_id     VARCHAR(64)           DEFAULT NULL COMMENT '创建人id',
    update_time        DATETIME              DEFAULT NULL COMMENT '修改时间',
    update_user_id     VARCHAR(64)           DEFAULT NULL COMMENT '修改人id',
    PRIMARY KEY (service_id),
    KEY idx_service_define_name (service_name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '服务定义';

CREATE TABLE IF NOT EXISTS http_service_config (
    conf_id         BIGINT        NOT NULL AUTO_INCREMENT COMMENT '表 id',
    service_id      BIGINT        NOT NULL COMMENT '服务id',
    service_address VARCHAR(1024)          DEFAULT NULL COMMENT '服务调用地址',
    request_type    INT                    DEFAULT NULL COMMENT '请求方式',
    request_param   TEXT                   DEFAULT NULL COMMENT '默认请求参数',
    page_size       BIGINT                 DEFAULT NULL COMMENT '每页条数',
    create_time     DATETIME               DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_time     DATETIME               DEFAULT NULL COMMENT '修改时间',
    PRIMARY KEY (conf_id),
    KEY idx_http_service_config_service_id (service_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '服务 http 配置';

CREATE TABLE IF NOT EXISTS function_define (
    function_id        BIGINT       NOT NULL AUTO_INCREMENT COMMENT '表 id',
    function_name      VARCHAR(255)          DEFAULT NULL COMMENT '功能名称',
    function_code      VARCHAR(128)          DEFAULT NULL COMMENT '功能编码',
    function_desc      VARCHAR(1024)         DEFAULT NULL COMMENT '功能描述',
    service_id         BIGINT                DEFAULT NULL COMMENT '服务id',
    template_id        BIGINT                DEFAULT NULL COMMENT '模板id',
    notice_config_ids  VARCHAR(1024)         DEFAULT NULL COMMENT '通知配置id，逗号分隔',
    business_center_id VARCHAR(64)           DEFAULT NULL COMMENT '业务中心id',
    cron_expression    VARCHAR(128)          DEFAULT NULL COMMENT 'cron 表达式',
    create_time        DATETIME              DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    create_user_id     VARCHAR(64)           DEFAULT NULL COMMENT '创建人id',
    update_time        DATETIME              DEFAULT NULL COMMENT '修改时间',
    update_user_id     VARCHAR(64)           DEFAULT NULL COMMENT '修改人id',
    PRIMARY KEY (function_id),
    KEY idx_function_define_name (function_name),
    KEY idx_function_define_code (function_code),
    KEY idx_function_define_service_id (service_id),
    KEY idx_function_define_template_id (template_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '功能定义';

CREATE TABLE IF NOT EXISTS template (
    template_id           BIGINT       NOT NULL AUTO_INCREMENT COMMENT '表 id',
    template_name         VARCHAR(255)          DEFAULT NULL COMMENT '模板名称',
    template_type         INT                   DEFAULT NULL COMMENT '模板类型 1 通用 2 复杂',
    target_file_type      INT                   DEFAULT NULL COMMENT '目标文件类型',
    file_template_name    VARCHAR(1024)         DEFAULT NULL COMMENT '模板文件路径',
    file_template_content LONGTEXT              DEFAULT NULL COMMENT '模板文件内容',
    mapping               TEXT                  DEFAULT NULL COMMENT '通用模板映射 json',
    business_center_id    VARCHAR(64)           DEFAULT NULL COMMENT '业务中心id',
    remark                VARCHAR(1024)         DEFAULT NULL COMMENT '备注',
    create_time           DATETIME              DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    create_user_id        VARCHAR(64)           DEFAULT NULL COMMENT '创建人id',
    update_time           DATETIME              DEFAULT NULL COMMENT '修改时间',
    update_user_id        VARCHAR(64)           DEFAULT NULL COMMENT '修改人id',
    PRIMARY KEY (template_id),
    KEY idx_template_name (template_name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '文件模板';

CREATE TABLE IF NOT EXISTS notice_center_config (
    notice_config_id      BIGINT      NOT NULL AUTO_INCREMENT COMMENT '表 id',
    notice_template_param TEXT                 DEFAULT NULL COMMENT '通知模板参数',
    send_platform         INT                  DEFAULT NULL COMMENT '发送平台',
    notice_template_id    BIGINT               DEFAULT NULL COMMENT '通知模板id',
    notice_template_types VARCHAR(255)         DEFAULT NULL COMMENT '通知模板类型',
    description           VARCHAR(1024)        DEFAULT NULL COMMENT '描述',
    create_time           DATETIME             DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_time           DATETIME             DEFAULT NULL COMMENT '修改时间',
    is_delete             INT         NOT NULL DEFAULT 0 COMMENT '是否删除',
    creater_user_id       VARCHAR(64)          DEFAULT NULL COMMENT '创建人id',
    updater_user_id       VARCHAR(64)          DEFAULT NULL COMMENT '修改人id',
    PRIMARY KEY (notice_config_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '通知中心配置';

CREATE TABLE IF NOT EXISTS task (
    task_id            BIGINT       NOT NULL AUTO_INCREMENT COMMENT '表 id',
    task_name          VARCHAR(255)          DEFAULT NULL COMMENT '任务名称',
    function_id        BIGINT                DEFAULT NULL COMMENT '功能id',
    function_code      VARCHAR(128)          DEFAULT NULL COMMENT '功能编码',
    business_center_id VARCHAR(64)           DEFAULT NULL COMMENT '业务中心id',
    task_status        INT                   DEFAULT NULL COMMENT '任务状态 1 进行中 2 成功 3 失败',
    total              INT                   DEFAULT NULL COMMENT '数据总数',
    success_total      INT                   DEFAULT NULL COMMENT '成功数',
    fail_total         INT                   DEFAULT NULL COMMENT '失败数',
    fail_reason        TEXT                  DEFAULT NULL COMMENT '失败原因',
    url                VARCHAR(2048)         DEFAULT NULL COMMENT '文件下载地址',
    request_param      LONGTEXT              DEFAULT NULL COMMENT '请求参数',
    cron_expression    VARCHAR(128)          DEFAULT NULL COMMENT 'cron 表达式',
    menu_code          VARCHAR(255)          DEFAULT NULL COMMENT '菜单编码',
    menu_path          VARCHAR(1024)         DEFAULT NULL COMMENT '菜单路径',
    create_user_id     VARCHAR(64)           DEFAULT NULL COMMENT '创建人id',
    create_time        DATETIME              DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    complete_time      DATETIME              DEFAULT NULL COMMENT '完成时间',
    update_time        DATETIME              DEFAULT NULL ON UPDATE CURRENT_TIMESTAMP COMMENT '修改时间',
    PRIMARY KEY (task_id),
    KEY idx_task_status_create_time (task_status, create_time),
    KEY idx_task_create_user_id (create_user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '下载任务';

-- 临时模板：用户为某个功能自选的导出列和文件名（temp/template/*，任务提交时的 tempTemplateId）
CREATE TABLE IF NOT EXISTS temp_template (
    id            INT          NOT NULL AUTO_INCREMENT COMMENT '临时模板id',
    user_id       VARCHAR(64)  NOT NULL COMMENT '所属用户id',
    function_id   BIGINT       NOT NULL COMMENT '功能id',
    function_code VARCHAR(100)          DEFAULT NULL COMMENT '功能编码',
    menu_code     VARCHAR(100)          DEFAULT NULL COMMENT '菜单编码',
    tab_code      VARCHAR(100)          DEFAULT NULL COMMENT '标签编码',
    file_name     VARCHAR(255) NOT NULL COMMENT '导出文件名',
    mapping       TEXT                  DEFAULT NULL COMMENT '映射JSON（headName/headOrder/rspKey 数组）',
    create_time   DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_time   DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '修改时间',
    PRIMARY KEY (id),
    KEY idx_temp_template_user_function (user_id, function_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '临时模板';
