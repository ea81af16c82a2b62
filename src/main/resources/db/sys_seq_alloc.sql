CREATE TABLE IF NOT EXISTS sys_seq_alloc (
    biz_tag     VARCHAR(128) NOT NULL COMMENT '唯一标识',
    biz_group   VARCHAR(128) NOT NULL COMMENT '命名空间',
    max_id      BIGINT       NOT NULL DEFAULT 0 COMMENT '当前已分配的最大序列数',
    step        INT          NOT NULL DEFAULT 1 COMMENT '每次递增的步长',
    del         TINYINT      NOT NULL DEFAULT 0 COMMENT '逻辑删除标识',
    remark      VARCHAR(255)          DEFAULT NULL COMMENT '备注信息',
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '更新时间',
    PRIMARY KEY (biz_tag)
) COMMENT '序列分配记录';
