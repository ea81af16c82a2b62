/*
 * Holds one row of the sequence table, keyed by bizTag. initSeq fills it from an IdSeqParam with
 * maxId set to start, and nextSeq returns its maxId after the mapper has applied the step.
 */
package com.elrotec.base.support.seq.domain;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 序列分配记录
 *
 */
@Data
@Accessors(chain = true)
public class SysSeqAlloc implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 唯一标识
     */
    private String bizTag;

    /**
     * 命名空间
     */
    private String bizGroup;

    /**
     * 当前已分配的最大序列数
     */
    private Long maxId;

    /**
     * 每次递增的步长
     */
    private Integer step;

    /**
     * 逻辑删除标识
     */

    private Integer del;

    /**
     * 备注信息
     */
    private String remark;

    /**
     * 更新时间
     */

    private Date updateTime;

}
