package com.elrotec.base.support.seq;

import com.elrotec.base.support.seq.domain.IdSeqParam;

import javax.validation.Valid;

/**
 * <p>生成不重复的id或者序列数的工具类。</p>
 * <p>注入IdSeqSupport使用。</p>
 */
public interface IdSeqSupport {

    /**
     * 根据项目生成id，并且id的长度，根据seqLength的长度决定。
     *
     * @param bizTag    id的标签，比如项目名ORDER，则生成的id为ORDER0000000001
     * @param bizGroup  项目id所属项目组
     * @param seqLength id的长度
     * @return id
     */
    String nextId(String bizTag, String bizGroup, int seqLength);

    /**
     * Prefixes bizTag to the sequence number, cut or zero-padded to param's seqLength digits.
     */
    String nextId(@Valid IdSeqParam param);

    /**
     * The shorter overloads build an IdSeqParam that keeps the default start, step and seqLength.
     */
    long nextSeq(String bizTag, String bizGroup);

    long nextSeq(String bizTag, String bizGroup, String remark);

    /**
     * <p>生成下一个序列数，与该bizTag之前生成的序列数有关，每次按步长递增。</p>
     * <p>注意：事务控制在该方法上，在有事务的方法中使用会导致事务延长。</p>
     *
     * @param param 序列参数
     * @return 序列数
     */
    long nextSeq(@Valid IdSeqParam param);

}
