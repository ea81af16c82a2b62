/*
 * Checks IdSeqSupport and its sys_seq_alloc mapper. A new tag starts at its start value and moves
 * on by its step, and nextId pads the sequence after the tag. Blank or incomplete parameters are
 * refused, and overdue rows are first marked deleted and later removed, unless they are used again
 * in between. Each test deletes its tags first, so a rerun starts from new tags.
 */
package com.elrotec.base.support.seq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrotec.base.support.seq.domain.IdSeqParam;
import com.elrotec.base.support.seq.mapper.SysSeqAllocMapper;

import javax.validation.ConstraintViolationException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class IdSeqSupportTest {
    @Autowired
    IdSeqSupport idSeqSupport;
    @Autowired
    SysSeqAllocMapper mapper;
    @Autowired
    JdbcTemplate jdbc;

    @Test
    void newTagStartsAtStartThenAddsStep() {
        // Removing the tags makes the next calls create them, so the start value applies.
        mapper.deleteSysSeqAllocByBizTags(new String[]{"T_START", "ORDER"});
        IdSeqParam param = new IdSeqParam().setBizTag("T_START").setBizGroup("g").setStart(5L).setStep(3);
        // Start 5 and step 3 give 5 first, then 5 + 3 = 8.
        assertEquals(5, idSeqSupport.nextSeq(param));
        assertEquals(8, idSeqSupport.nextSeq(param));
        // The three-argument form starts at 0 and steps by 1, and width 4 pads after the tag:
        // ORDER + 0000, then ORDER + 0001.
        assertEquals("ORDER0000", idSeqSupport.nextId("ORDER", "g", 4));
        assertEquals("ORDER0001", idSeqSupport.nextId("ORDER", "g", 4));
    }

    @Test
    void blankTagIsRefused() {
        assertThrows(ConstraintViolationException.class, () -> idSeqSupport.nextSeq(" ", "g"));
        // A parameter with only a tag set is refused too, so IdSeqParam needs more than the tag to
        // pass validation.
        assertThrows(ConstraintViolationException.class, () -> idSeqSupport.nextId(new IdSeqParam().setBizTag("t")));
    }

    @Test
    void overdueTagsAreMarkedThenRemoved() {
        mapper.deleteSysSeqAllocByBizTags(new String[]{"T_OLD", "T_BACK", "T_NEW"});
        for (String tag : new String[]{"T_OLD", "T_BACK", "T_NEW"}) {
            // Each tag gets one row, handing out 0 and stamped with the current update time.
            idSeqSupport.nextSeq(tag, "g");
        }
        // Two rows are backdated 31 days so the overdue sweep picks them, while T_NEW stays
        // recent.
        jdbc.update("update sys_seq_alloc set update_time = now() - interval 31 day where biz_tag in ('T_OLD', 'T_BACK')");
        // The logical pass only sets del to 1 on overdue rows; nothing is removed yet.
        mapper.deleteOverdueDataLogic();
        assertEquals(1, mapper.selectSysSeqAllocByBizTag("T_OLD").getDel());
        assertEquals(0, mapper.selectSysSeqAllocByBizTag("T_NEW").getDel());
        // a marked tag used again counts on and is live again
        assertEquals(1, idSeqSupport.nextSeq("T_BACK", "g"));
        // The real pass removes rows still marked: T_OLD goes, T_BACK was unmarked by its use, and
        // T_NEW was never marked.
        mapper.deleteOverdueDataReal();
        assertNull(mapper.selectSysSeqAllocByBizTag("T_OLD"));
        assertEquals(0, mapper.selectSysSeqAllocByBizTag("T_BACK").getDel());
        // Written as del + 1 == 1, so it holds only when T_NEW's del is 0.
        assertEquals(1, mapper.selectSysSeqAllocByBizTag("T_NEW").getDel() + 1);
    }
}
