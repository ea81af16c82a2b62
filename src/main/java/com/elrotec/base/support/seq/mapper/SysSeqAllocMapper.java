/*
 * Declares the MyBatis data operations on SysSeqAlloc rows keyed by a bizTag string: lookup,
 * example-based listing, insert, update, single and batch delete, a step increase for one tag, and
 * logical and physical removal of overdue rows.
 */
package com.elrotec.base.support.seq.mapper;

import com.elrotec.base.support.seq.domain.SysSeqAlloc;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SysSeqAllocMapper
{
    SysSeqAlloc selectSysSeqAllocByBizTag(String bizTag);
    List<SysSeqAlloc> selectSysSeqAllocList(SysSeqAlloc sysSeqAlloc);
    int insertSysSeqAlloc(SysSeqAlloc sysSeqAlloc);
    int updateSysSeqAlloc(SysSeqAlloc sysSeqAlloc);
    int deleteSysSeqAllocByBizTag(String bizTag);
    int deleteSysSeqAllocByBizTags(String[] bizTags);

    /**
     * 自动增加步长
     *
     * @param bizTag 应用类型
     * @return 更新记录数
     */
    int autoIncreStep(@Param("bizTag") String bizTag);

    /**
     * 删除过期数据-逻辑删除
     */
    int deleteOverdueDataLogic();

    /**
     * 删除过期数据-物理删除
     */
    int deleteOverdueDataReal();
}
