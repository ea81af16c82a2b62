package com.elrotec.base.utils.id;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SeqTest {

    @Test
    void idsWithoutSequenceDigits() {
        assertEquals(13, String.valueOf(Seq.getIdLong(13)).length());
        assertEquals(14, Seq.getIdStr("", 14).length());
    }
}
