/*
 * Checks how many bytes GenericTask writes for a negative int32 field; field 1 has a one-byte tag,
 * giving 1 + 10 = 11 bytes.
 */
package app.handlers;

import org.junit.Test;

import protolite.CodedOutput;

import static org.junit.Assert.assertEquals;

/** GenericTask as the protobuf field writer. */
public class GenericTaskTest {
    @Test
    public void aNegativeInt32IsWrittenSignExtended() {
        CodedOutput output = new CodedOutput();
        new GenericTask(output).writeInt32Field(1, -1);
        // the tag, then -1 as a ten-byte varint, as protobuf's size computation counts it
        assertEquals(11, output.out.size());
    }
}
