/*
 * Hands out increasing numbers for each bizTag from a table row, and can turn them into
 * fixed-width ids. Every public entry point ends in the transactional nextSeq(IdSeqParam), reached
 * through the Spring bean, and nextId then formats the result. Inside, a lock on the interned tag
 * serializes callers in this JVM: the row is stepped and then read back, or it is created with the
 * start value when it is absent. About one call in fifty may also queue a cleanup on a single
 * background thread.
 */
package com.elrotec.base.support.seq;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import com.elrotec.base.core.config.OdinBaseProperty;
import com.elrotec.base.support.seq.domain.IdSeqParam;
import com.elrotec.base.support.seq.domain.SysSeqAlloc;
import com.elrotec.base.support.seq.mapper.SysSeqAllocMapper;
import com.elrotec.base.utils.spring.SpringUtil;

import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;

/**
 * 直接注入类，使用注意
 * 请直接使用{@link com.elrotec.base.support.seq.IdSeqSupport}
 */
@Service
@Validated
public class IdSeqSupportImpl implements IdSeqSupport {

    private static final Logger log = LoggerFactory.getLogger(IdSeqSupportImpl.class);

    private SysSeqAllocMapper sysSeqAllocMapper;

    private OdinBaseProperty odinBaseProperty;

    /**
     * 进行加锁时，要需要使用公共池，保持每次获取的对象相同
     */
    private final static Interner<String> stringPool = Interners.newWeakInterner();

    /**
     * 定时删除数据异步处理线程池
     */
    private final ExecutorService threadPool = Executors.newSingleThreadExecutor();


    @Override
    public long nextSeq(String bizTag, String bizGroup) {
        // A null remark; start, step and seqLength keep the IdSeqParam defaults of 0, 1 and 1.
        return nextSeq(bizTag, bizGroup, null);
    }

    @Override
    public long nextSeq(String bizTag, String bizGroup, String remark) {
        return this.getThisBean().nextSeq(new IdSeqParam().setBizTag(bizTag).setBizGroup(bizGroup).setRemark(remark));
    }

    private IdSeqSupport getThisBean() {
        return SpringUtil.getBean(IdSeqSupport.class);
    }

    @Override
    public String nextId(String bizTag, String bizGroup, int seqLength) {
        // The sequence request carries no length, so seqLength only affects formatting.
        long seq = nextSeq(bizTag, bizGroup);
        return formatId(bizTag, seqLength, seq);
    }

    @Override
    public String nextId(@Valid IdSeqParam param) {
        long seq = this.getThisBean().nextSeq(param);
        // If seqLength was never set, the default of 1 keeps only the last digit.
        return formatId(param.getBizTag(), param.getSeqLength(), seq);
    }

    /**
     * 在事务中递增并获取序列数
     *
     * @return 序列数
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public long nextSeq(@Valid IdSeqParam param) {
        String bizTag = param.getBizTag();
        long seq = 0L;
        // Equal tags intern to one String instance, so they share a monitor, while different tags
        // do not block each other.
        synchronized (stringPool.intern(bizTag)) {
            //更新最新的序列数
            sysSeqAllocMapper.autoIncreStep(bizTag);

            //获取到最新的最大序列数maxid
            SysSeqAlloc sysSeqAlloc = sysSeqAllocMapper.selectSysSeqAllocByBizTag(bizTag);
            // With no row, the step above had nothing to update, so a row is inserted holding
            // start and start is returned; for example, with start 0 and step 1, calls return 0,
            // then 1, then 2.
            if (Objects.isNull(sysSeqAlloc)) {
                this.initSeq(param);
                log.debug("{}不存在，初始化seq, 初始化参数{}", bizTag, param);
                seq = param.getStart();
            } else {
                seq = sysSeqAlloc.getMaxId();
            }
        }

        // Runs after the lock is released, so the random draw and the task hand-off do not hold up
        // other callers of the same tag.
        this.triggerDelete(param, seq);
        return seq;
    }

    private void initSeq(IdSeqParam param) {
        SysSeqAlloc sysSeqAlloc = new SysSeqAlloc();
        sysSeqAlloc.setBizTag(param.getBizTag());
        sysSeqAlloc.setMaxId(param.getStart());
        sysSeqAlloc.setStep(param.getStep());
        sysSeqAlloc.setBizGroup(param.getBizGroup());
        sysSeqAlloc.setRemark(param.getRemark());

        sysSeqAllocMapper.insertSysSeqAlloc(sysSeqAlloc);
    }

    private void triggerDelete(IdSeqParam param, long seq) {
        // 以2%的几率触发过期数据清理
        int random = new Random().nextInt(100);
        // nextInt(100) gives 0 to 99, and only 98 and 99 pass, which is 2 in 100.
        if ((odinBaseProperty.getSeq().isOverdueDataAutoDelete()) && random >= 98) {
            log.info("触发清理数据表任务");
            // The single-thread pool runs cleanups one at a time, away from the caller's thread.
            threadPool.submit(this::doDeleteOverdueData);
        }
    }

    private void doDeleteOverdueData() {
        //先清理一下逻辑删除的
        sysSeqAllocMapper.deleteOverdueDataReal();

        sysSeqAllocMapper.deleteOverdueDataLogic();
    }

    /**
     * Keeps the last seqLength digits and zero-pads them: with tag ORDER and seqLength 4, seq 7
     * gives ORDER0007 and seq 123456 gives ORDER3456, so ids repeat after 10^seqLength values.
     */
    private static String formatId(String bizTag, int seqLength, long seq) {
        //根据长度，计算出seq最大值，防止长度溢出
        long maxSeq = (long) Math.pow(10, seqLength);
        //将seq，进行截取，字符串长度位seqLength
        String lengthFormat = "%0" + seqLength + "d";

        return bizTag + String.format(lengthFormat, (seq % maxSeq));
    }

    /**
     * Both collaborators arrive through the constructor.
     */
    public IdSeqSupportImpl(SysSeqAllocMapper sysSeqAllocMapper, OdinBaseProperty odinBaseProperty) {
        this.sysSeqAllocMapper = sysSeqAllocMapper;
        this.odinBaseProperty = odinBaseProperty;
    }
}
