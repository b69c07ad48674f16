/*
 * runs a compact bytecode held in four parallel arrays. In these arrays, offsets marks where each
 * entry starts (entry k spans offsets[k] up to offsets[k+1]), a non-zero opcodes byte starts an
 * instruction, and modes and operands give one operand per byte. Operands that read variables
 * index three banks: the per-instance frame, and the static regs and counters arrays, which all
 * instances share. Callers must run allocate before constructing an interpreter, then call
 * setProgram and seek, then call run repeatedly. Most commands act on GameScreen, GameMain or the
 * player, and the others compute, branch, loop, call and return within the program.
 */
package app.script;

import app.map.core.MathUtils;
import game.screen.GameScreen;
import game.screen.GameMain;

public final class ScriptInterpreter
{

    /**
     * true only after run finds pc at or past the current entry's end; each decoded instruction
     * resets it to false.
     */
    public boolean entryEnded;

    private GameScreen host;

    /**
     * the three variable banks chosen by an operand's mode: 0 is frame, 1 is regs, 2 is counters.
     */
    private int[][] vars;

    /**
     * slot 0 is the current entry, 1 the loop counter, 2 the entry to restart at or -1, 3 the wait
     * count; slots 4 to 7 are used only through bank 0 variable operands.
     */
    private int[] frame;

    /**
     * return states packed by command 3; pushes pre-increment, so slot 0 is never written and 15
     * nested calls fit.
     */
    private int[] callStack;

    /**
     * entry start positions; offsets[k + 1] is also the end of entry k, so the array needs one
     * element more than there are entries.
     */
    private short[] offsets;

    private byte[] opcodes;

    private byte[] modes;

    private byte[] operands;

    /**
     * number of packed return states; 0 means command 4 has nothing to return to.
     */
    private int stackTop = 0;

    /**
     * index of the next instruction's opcode byte.
     */
    private int pc;

    /**
     * operand count of the current instruction; it is static, like the scratch arrays below, so
     * all instances share one decode buffer.
     */
    private static int argCount = 0;

    /**
     * bank 2 variables, shared by all instances.
     */
    public static int[] counters;

    /**
     * bank 1 variables; slots 0 to 23 receive the results of commands that name no destination, 24
     * holds the value tested by command 38, and 25 holds the result of command 34.
     */
    private static int[] regs;

    /**
     * argument values, modes and slot numbers of the current instruction; each has eight entries,
     * so an instruction with more than eight operands throws ArrayIndexOutOfBoundsException.
     */
    private static int[] args;

    private static byte[] argModes;

    private static byte[] argOperands;

    /**
     * cleared by an instruction with the stop bit, which ends the current run call.
     */
    private boolean running;

    /**
     * must run before the first constructor, which stores the current regs and counters arrays in
     * vars; if it is called again later, existing instances keep the old arrays in their banks
     * while commands that write regs directly use the new one.
     */
    public static void allocate()
    {
        counters = new int[13];
        regs = new int[26];
        args = new int[8];
        argModes = new byte[8];
        argOperands = new byte[8];
    }

    /**
     * starts with an empty call stack and an all-zero frame; setProgram and then seek must follow
     * before run.
     */
    public ScriptInterpreter(final GameScreen host)
    {
        this.host = host;
        this.frame = new int[8];
        this.vars = new int[3][];
        this.vars[1] = ScriptInterpreter.regs;
        this.vars[2] = ScriptInterpreter.counters;
        this.vars[0] = this.frame;
        this.stackTop = 0;
        this.callStack = new int[16];
    }

    /**
     * keeps references to the given arrays, not copies, so the loader's arrays are the ones
     * executed.
     */
    public final void setProgram(final int entryCount, final short[] offsets, final byte[] opcodes, final byte[] modes, final byte[] operands)
    {
        this.offsets = offsets;
        this.opcodes = opcodes;
        this.modes = modes;
        this.operands = operands;
    }

    /**
     * starts entry branch at its first instruction and clears the loop counter, restart target and
     * call stack, but leaves the wait count in frame[3] as it is; branch must be below the entry
     * count, since run reads offsets[branch + 1].
     */
    public final void seek(final int branch)
    {
        this.frame[0] = branch;
        this.pc = this.offsets[branch];
        this.frame[1] = 0;
        this.frame[2] = -1;
        this.stackTop = 0;
    }

    /**
     * executes instructions until one carries the stop bit or the entry ends. entryEnded is set
     * only in the latter case
     */
    public final void run()
    {
        // frame[3] holds a wait counter set by command 40
        if (this.frame[3] > 0)
        {
            --this.frame[3];
            return;
        }
        this.running = true;
        while (this.running)
        {
            // the next entry's start is this entry's end, so running off the end without a jump
            // finishes the entry.
            if (this.pc >= this.offsets[this.frame[0] + 1])
            {
                this.entryEnded = true;
                return;
            }
            this.entryEnded = false;
            final ScriptInterpreter view = this;
            final int start = this.pc;
            final byte command = this.opcodes[start];
            int i = start;
            // reset for every instruction, so args only ever holds the current instruction's
            // operands.
            ScriptInterpreter.argCount = 0;
            // decode operands until the next non-zero opcode byte
            do
            {
                // the do-while always decodes the operand stored at the opcode's own position, so
                // every instruction has at least one argument, and the byte after an instruction's
                // last argument must be non-zero or decoding runs on into the bytes that follow.
                switch (this.modes[i])
                {
                    // signed byte literal, -128 to 127.
                    case 48:
                    {
                        ScriptInterpreter.args[ScriptInterpreter.argCount] = view.operands[i];
                        ScriptInterpreter.argModes[ScriptInterpreter.argCount] = view.modes[i++];
                        break;
                    }
                    // unsigned byte literal, so a stored byte of -1 gives 255.
                    case 32:
                    {
                        ScriptInterpreter.args[ScriptInterpreter.argCount] = (0xFF & view.operands[i]);
                        ScriptInterpreter.argModes[ScriptInterpreter.argCount] = view.modes[i++];
                        break;
                    }
                    // two-byte literal with the high byte taken unsigned and the low byte signed:
                    // bytes 1, 16 give 272 and bytes 1, -16 give 240. The mode of the second byte
                    // is skipped.
                    case 64:
                    {
                        ScriptInterpreter.args[ScriptInterpreter.argCount] = ((0xFF & view.operands[i]) << 8) + view.operands[1 + i];
                        ScriptInterpreter.argModes[ScriptInterpreter.argCount] = view.modes[i];
                        i += 2;
                        break;
                    }
                    // four-byte big-endian literal whose last byte is added signed, as in mode 64.
                    case 80:
                    {
                        ScriptInterpreter.args[ScriptInterpreter.argCount] = ((0xFF & view.operands[i]) << 24) + ((0xFF & view.operands[i + 1]) << 16) + ((0xFF & view.operands[i + 2]) << 8) + view.operands[i + 3];
                        ScriptInterpreter.argModes[ScriptInterpreter.argCount] = view.modes[i];
                        i += 4;
                        break;
                    }
                    default:
                    {
                        // variable reference: mode selects the bank, operand the slot
                        ScriptInterpreter.args[ScriptInterpreter.argCount] = view.vars[view.modes[i]][view.operands[i]];
                        ScriptInterpreter.argModes[ScriptInterpreter.argCount] = view.modes[i];
                        // the slot is kept so commands can write a result back to this variable; a
                        // mode other than 0, 1 or 2, or a negative slot, throws here.
                        ScriptInterpreter.argOperands[ScriptInterpreter.argCount] = view.operands[i++];
                        break;
                    }
                }
                ++ScriptInterpreter.argCount;
            }
            while (view.opcodes[i] == 0);
            this.pc = i;
            // a command byte with bit 7 set is negative, so the loop stops after this instruction;
            // e.g. -123 runs command 5 once and then returns.
            this.running = (command > 0);
            switch (command & 0x7F)
            {
                // jumps to the entry end, so the next iteration reports entryEnded
                case 2:
                {
                    this.pc = this.offsets[1 + this.frame[0]];
                    break;
                }
                // call: packs the entry into bits 0 to 7, the loop counter into bits 8 to 15 and
                // the return pc into bits 16 and up, then enters entry args[0] at its start. The
                // entry and counter must fit in 0 to 255 and pc in 0 to 65535, or the fields
                // overlap when unpacked; frame[2] and frame[3] are not saved.
                case 3:
                {
                    this.callStack[++this.stackTop] = (this.frame[0] | this.pc << 16 | this.frame[1] << 8);
                    this.frame[0] = ScriptInterpreter.args[0];
                    this.pc = this.offsets[ScriptInterpreter.args[0]];
                    this.frame[1] = 0;
                    break;
                }
                // return: restores the packed state and adds args[0] to the saved pc, which
                // already points past the call, so a positive argument skips that many more bytes;
                // with an empty stack it does nothing.
                case 4:
                {
                    if (this.stackTop > 0)
                    {
                        this.frame[0] = (this.callStack[this.stackTop] & 0xFF);
                        this.pc = (this.callStack[this.stackTop] >> 16 & 0xFFFF);
                        this.pc += ScriptInterpreter.args[0];
                        this.frame[1] = (this.callStack[this.stackTop] >> 8 & 0xFF);
                        --this.stackTop;
                        break;
                    }
                    break;
                }
                // restart: seek resets frame[2] to -1, so a stored restart target, which only a
                // write to bank 0 slot 2 can set, is used once, and later restarts fall back to
                // args[0].
                case 5:
                {
                    if (this.frame[2] < 0)
                    {
                        this.seek(ScriptInterpreter.args[0]);
                        break;
                    }
                    this.seek(this.frame[2]);
                    break;
                }
                case 6:
                {
                    // sets the loop counter for command 8; command 7 zeroes it, after which
                    // command 8 falls through at once.
                    this.frame[1] = ScriptInterpreter.args[0];
                    break;
                }
                case 7:
                {
                    this.frame[1] = 0;
                    break;
                }
                // loop: decrements the counter and jumps back to args[0] bytes past the entry
                // start while it stays above 0. After a count of 3 the body runs three times; a
                // count of 0 or 1 runs it once.
                case 8:
                {
                    --this.frame[1];
                    if (this.frame[1] > 0)
                    {
                        this.pc = this.offsets[this.frame[0]] + ScriptInterpreter.args[0];
                        break;
                    }
                    break;
                }
                // with one argument the script pauses before the host state changes; with two, a
                // non-zero second argument also calls changeState.
                case 46:
                {
                    if (ScriptInterpreter.argCount == 1)
                    {
                        this.host.pauseScript();
                    }
                    this.host.setState(ScriptInterpreter.args[0]);
                    if (ScriptInterpreter.argCount == 2 && ScriptInterpreter.args[1] != 0)
                    {
                        this.host.changeState();
                        break;
                    }
                    break;
                }
                // tests regs[24], set by command 37. With two arguments it jumps to args[1] when
                // args[0] < regs[24]. With three it jumps to args[2] unless args[0] < regs[24] <=
                // args[1]; with regs[24] = 5, bounds 2 and 8 fall through while bounds 6 and 8
                // jump.
                case 38:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        if (ScriptInterpreter.args[0] < ScriptInterpreter.regs[24])
                        {
                            this.pc = this.offsets[this.frame[0]] + ScriptInterpreter.args[1];
                            break;
                        }
                        break;
                    }
                    else
                    {
                        if (ScriptInterpreter.args[0] < ScriptInterpreter.regs[24] && ScriptInterpreter.args[1] >= ScriptInterpreter.regs[24])
                        {
                            break;
                        }
                        this.pc = this.offsets[this.frame[0]] + ScriptInterpreter.args[2];
                        break;
                    }
                }
                // jumps when args[0] > 0; as with every jump here, the target is an offset from
                // the current entry's start.
                case 33:
                {
                    if (ScriptInterpreter.args[0] > 0)
                    {
                        this.pc = this.offsets[this.frame[0]] + ScriptInterpreter.args[1];
                        break;
                    }
                    break;
                }
                // the opposite test to command 33: jumps when args[0] <= 0.
                case 32:
                {
                    if (ScriptInterpreter.args[0] <= 0)
                    {
                        this.pc = this.offsets[this.frame[0]] + ScriptInterpreter.args[1];
                        break;
                    }
                    break;
                }
                // unconditional jump to args[0] bytes past the entry start.
                case 39:
                {
                    this.pc = this.offsets[this.frame[0]] + ScriptInterpreter.args[0];
                    break;
                }
                // wait: the next args[0] run calls return at once, counting down, so a wait of 2
                // skips two calls; the current call carries on unless this instruction has the
                // stop bit.
                case 40:
                {
                    this.frame[3] = ScriptInterpreter.args[0];
                    break;
                }
                // select: regs[25] gets args[1] when args[0] > 0, else args[2].
                case 34:
                {
                    ScriptInterpreter.regs[25] = ((ScriptInterpreter.args[0] > 0) ? ScriptInterpreter.args[1] : ScriptInterpreter.args[2]);
                    break;
                }
                // store: with two arguments the first operand must be a variable reference, and
                // that variable is overwritten; with three, args[0] and args[1] give the bank and
                // slot as values.
                case 35:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        view.vars[ScriptInterpreter.argModes[0]][ScriptInterpreter.argOperands[0]] = ScriptInterpreter.args[1];
                        break;
                    }
                    view.vars[ScriptInterpreter.args[0]][ScriptInterpreter.args[1]] = ScriptInterpreter.args[2];
                    break;
                }
                // load: reads bank args[0] slot args[1] into regs[0], or, with three arguments,
                // into the variable named by the third operand.
                case 36:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[0] = view.vars[ScriptInterpreter.args[0]][ScriptInterpreter.args[1]];
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[2]][ScriptInterpreter.argOperands[2]] = view.vars[ScriptInterpreter.args[0]][ScriptInterpreter.args[1]];
                    break;
                }
                // sets the value that command 38 tests.
                case 37:
                {
                    ScriptInterpreter.regs[24] = ScriptInterpreter.args[0];
                    break;
                }
                // prints the value of the first operand to standard output; with two arguments it
                // prints only when args[1] > 0, and the label shows the operand's mode and slot.
                case 1:
                {
                    if (ScriptInterpreter.argCount == 1)
                    {
                        System.out.println("Array_" + ScriptInterpreter.argModes[0] + "[" + ScriptInterpreter.argOperands[0] + "] = " + ScriptInterpreter.args[0]);
                        break;
                    }
                    if (ScriptInterpreter.args[1] > 0)
                    {
                        System.out.println("Array_" + ScriptInterpreter.argModes[0] + "[" + ScriptInterpreter.argOperands[0] + "] = " + ScriptInterpreter.args[0]);
                        break;
                    }
                    break;
                }
                // commands 9 to 31 share one pattern: with the fewest arguments the result goes to
                // regs[command - 8], so command 12 writes regs[4]; with one argument more, it goes
                // to the variable named by that last operand, which must be a variable reference.
                case 9:
                {
                    if (ScriptInterpreter.argCount == 1)
                    {
                        ScriptInterpreter.regs[1] = Math.abs(ScriptInterpreter.args[0]);
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[1]][ScriptInterpreter.argOperands[1]] = Math.abs(ScriptInterpreter.args[0]);
                    break;
                }
                case 10:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[2] = ScriptInterpreter.args[0] + ScriptInterpreter.args[1];
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[2]][ScriptInterpreter.argOperands[2]] = ScriptInterpreter.args[0] + ScriptInterpreter.args[1];
                    break;
                }
                case 11:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[3] = ScriptInterpreter.args[0] - ScriptInterpreter.args[1];
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[2]][ScriptInterpreter.argOperands[2]] = ScriptInterpreter.args[0] - ScriptInterpreter.args[1];
                    break;
                }
                case 12:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[4] = ScriptInterpreter.args[0] * ScriptInterpreter.args[1];
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[2]][ScriptInterpreter.argOperands[2]] = ScriptInterpreter.args[0] * ScriptInterpreter.args[1];
                    break;
                }
                // division and remainder by zero throw ArithmeticException; division truncates
                // toward zero, so -7 / 2 gives -3 and -7 % 2 gives -1.
                case 13:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[5] = ScriptInterpreter.args[0] / ScriptInterpreter.args[1];
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[2]][ScriptInterpreter.argOperands[2]] = ScriptInterpreter.args[0] / ScriptInterpreter.args[1];
                    break;
                }
                case 14:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[6] = ScriptInterpreter.args[0] % ScriptInterpreter.args[1];
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[2]][ScriptInterpreter.argOperands[2]] = ScriptInterpreter.args[0] % ScriptInterpreter.args[1];
                    break;
                }
                case 15:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[7] = ((ScriptInterpreter.args[0] == ScriptInterpreter.args[1]) ? 1 : 0);
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[2]][ScriptInterpreter.argOperands[2]] = ((ScriptInterpreter.args[0] == ScriptInterpreter.args[1]) ? 1 : 0);
                    break;
                }
                case 16:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[8] = ((ScriptInterpreter.args[0] < ScriptInterpreter.args[1]) ? 1 : 0);
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[2]][ScriptInterpreter.argOperands[2]] = ((ScriptInterpreter.args[0] < ScriptInterpreter.args[1]) ? 1 : 0);
                    break;
                }
                case 17:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[9] = ((ScriptInterpreter.args[0] > ScriptInterpreter.args[1]) ? 1 : 0);
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[2]][ScriptInterpreter.argOperands[2]] = ((ScriptInterpreter.args[0] > ScriptInterpreter.args[1]) ? 1 : 0);
                    break;
                }
                case 18:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[10] = ((ScriptInterpreter.args[0] <= ScriptInterpreter.args[1]) ? 1 : 0);
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[2]][ScriptInterpreter.argOperands[2]] = ((ScriptInterpreter.args[0] <= ScriptInterpreter.args[1]) ? 1 : 0);
                    break;
                }
                case 19:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[11] = ((ScriptInterpreter.args[0] >= ScriptInterpreter.args[1]) ? 1 : 0);
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[2]][ScriptInterpreter.argOperands[2]] = ((ScriptInterpreter.args[0] >= ScriptInterpreter.args[1]) ? 1 : 0);
                    break;
                }
                // inclusive range test: gives 1 when args[1] <= args[0] <= args[2]; a fourth
                // operand names the destination.
                case 20:
                {
                    if (ScriptInterpreter.argCount == 3)
                    {
                        ScriptInterpreter.regs[12] = ((ScriptInterpreter.args[1] <= ScriptInterpreter.args[0] && ScriptInterpreter.args[0] <= ScriptInterpreter.args[2]) ? 1 : 0);
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[3]][ScriptInterpreter.argOperands[3]] = ((ScriptInterpreter.args[1] <= ScriptInterpreter.args[0] && ScriptInterpreter.args[0] <= ScriptInterpreter.args[2]) ? 1 : 0);
                    break;
                }
                // here a third argument is another input, not a destination, so the result always
                // goes to regs[13]; command 22 does the same with max into regs[14].
                case 21:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[13] = Math.min(ScriptInterpreter.args[0], ScriptInterpreter.args[1]);
                        break;
                    }
                    ScriptInterpreter.regs[13] = Math.min(Math.min(ScriptInterpreter.args[0], ScriptInterpreter.args[1]), ScriptInterpreter.args[2]);
                    break;
                }
                case 22:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[14] = Math.max(ScriptInterpreter.args[0], ScriptInterpreter.args[1]);
                        break;
                    }
                    ScriptInterpreter.regs[14] = Math.max(Math.max(ScriptInterpreter.args[0], ScriptInterpreter.args[1]), ScriptInterpreter.args[2]);
                    break;
                }
                case 23:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[15] = (ScriptInterpreter.args[0] & ScriptInterpreter.args[1]);
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[2]][ScriptInterpreter.argOperands[2]] = (ScriptInterpreter.args[0] & ScriptInterpreter.args[1]);
                    break;
                }
                case 24:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[16] = (ScriptInterpreter.args[0] | ScriptInterpreter.args[1]);
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[2]][ScriptInterpreter.argOperands[2]] = (ScriptInterpreter.args[0] | ScriptInterpreter.args[1]);
                    break;
                }
                case 25:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[17] = (ScriptInterpreter.args[0] ^ ScriptInterpreter.args[1]);
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[2]][ScriptInterpreter.argOperands[2]] = (ScriptInterpreter.args[0] ^ ScriptInterpreter.args[1]);
                    break;
                }
                // clears in args[0] the bits set in args[1]: 12 and 10 give 4.
                case 26:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[18] = (ScriptInterpreter.args[0] & ~ScriptInterpreter.args[1]);
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[2]][ScriptInterpreter.argOperands[2]] = (ScriptInterpreter.args[0] & ~ScriptInterpreter.args[1]);
                    break;
                }
                // bitwise not: 0 gives -1 and 5 gives -6.
                case 27:
                {
                    if (ScriptInterpreter.argCount == 1)
                    {
                        ScriptInterpreter.regs[19] = ~ScriptInterpreter.args[0];
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[1]][ScriptInterpreter.argOperands[1]] = ~ScriptInterpreter.args[0];
                    break;
                }
                // Java uses only the low five bits of the shift count, so a count of 33 shifts by
                // 1.
                case 28:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[20] = ScriptInterpreter.args[0] << ScriptInterpreter.args[1];
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[2]][ScriptInterpreter.argOperands[2]] = ScriptInterpreter.args[0] << ScriptInterpreter.args[1];
                    break;
                }
                // arithmetic shift keeps the sign: -8 >> 1 gives -4.
                case 29:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[21] = ScriptInterpreter.args[0] >> ScriptInterpreter.args[1];
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[2]][ScriptInterpreter.argOperands[2]] = ScriptInterpreter.args[0] >> ScriptInterpreter.args[1];
                    break;
                }
                // extracts the 4-bit field numbered args[1], counting from the least significant:
                // 0x1234 gives 3 for field 1 and 1 for field 3.
                case 30:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[22] = (ScriptInterpreter.args[0] >>> (ScriptInterpreter.args[1] << 2) & 0xF);
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[2]][ScriptInterpreter.argOperands[2]] = (ScriptInterpreter.args[0] >>> (ScriptInterpreter.args[1] << 2) & 0xF);
                    break;
                }
                case 31:
                {
                    if (ScriptInterpreter.argCount == 2)
                    {
                        ScriptInterpreter.regs[23] = MathUtils.randomRange(ScriptInterpreter.args[0], ScriptInterpreter.args[1]);
                        break;
                    }
                    view.vars[ScriptInterpreter.argModes[2]][ScriptInterpreter.argOperands[2]] = MathUtils.randomRange(ScriptInterpreter.args[0], ScriptInterpreter.args[1]);
                    break;
                }
                case 59:
                {
                    this.host.startScroll(ScriptInterpreter.args[0], ScriptInterpreter.args[1]);
                    break;
                }
                // any positive argument sets the flag; zero or a negative value clears it.
                case 95:
                {
                    GameScreen.setPlayerFlag(ScriptInterpreter.args[0] > 0);
                    break;
                }
                case 94:
                {
                    GameScreen.setNpcFlag((byte)ScriptInterpreter.args[0], ScriptInterpreter.args[1] > 0);
                    break;
                }
                case 60:
                {
                    this.host.stopScroll();
                    break;
                }
                case 62:
                {
                    this.host.startFade();
                    break;
                }
                case 51:
                {
                    GameScreen.player.setState((byte)ScriptInterpreter.args[0]);
                    break;
                }
                // byte casts keep only the low eight bits, so an argument of 200 arrives as -56.
                case 72:
                {
                    GameScreen.setNpcState((byte)ScriptInterpreter.args[0], (byte)ScriptInterpreter.args[1]);
                    break;
                }
                case 74:
                {
                    GameScreen.turnNpc((byte)ScriptInterpreter.args[0], (byte)ScriptInterpreter.args[1]);
                    break;
                }
                case 49:
                {
                    this.host.pauseScript();
                    break;
                }
                case 50:
                {
                    this.host.resumeScript();
                    break;
                }
                case 75:
                {
                    GameScreen.enterMenuMode();
                    break;
                }
                case 79:
                {
                    GameScreen.enableUpdate();
                    break;
                }
                case 89:
                {
                    GameScreen.setAllMonstersBehavior(ScriptInterpreter.args[0]);
                    break;
                }
                // coordinates arrive as high and low byte pairs, so args[1] = 1 with args[2] = 44
                // gives x = 300; a seventh operand, whatever its value, turns the last flag on.
                case 44:
                {
                    GameScreen.gameMain.selectTile(ScriptInterpreter.args[0], (ScriptInterpreter.args[1] << 8) + ScriptInterpreter.args[2], (ScriptInterpreter.args[3] << 8) + ScriptInterpreter.args[4], (byte)ScriptInterpreter.args[5], ScriptInterpreter.argCount == 7);
                    break;
                }
                case 45:
                {
                    this.host.loadDialog(ScriptInterpreter.args[0]);
                    break;
                }
                // host.update runs inside this run call, before the remaining instructions of the
                // same call.
                case 52:
                {
                    this.host.update();
                    break;
                }
                case 61:
                {
                    GameScreen.flashColor = 16777215;
                    break;
                }
                case 57:
                {
                    this.host.startHolding();
                    break;
                }
                case 58:
                {
                    this.host.stopHolding();
                    break;
                }
                case 53:
                {
                    GameScreen.player.onFrame(ScriptInterpreter.args[0]);
                    break;
                }
                // same effect as command 46 with the single argument 29.
                case 43:
                {
                    this.host.pauseScript();
                    this.host.setState(29);
                    break;
                }
                case 85:
                {
                    GameScreen.requestAction();
                    break;
                }
                case 88:
                {
                    GameScreen.removeNpc((byte)ScriptInterpreter.args[0]);
                    break;
                }
                case 55:
                {
                    GameScreen.player.onHit((byte)ScriptInterpreter.args[0]);
                    break;
                }
                case 87:
                {
                    GameScreen.turnAllMonsters((byte)ScriptInterpreter.args[0]);
                    break;
                }
                case 66:
                {
                    GameScreen.setAllMonstersState((byte)ScriptInterpreter.args[0]);
                    break;
                }
                case 84:
                {
                    GameScreen.enableDraw();
                    break;
                }
                case 56:
                {
                    GameMain.consumePopup();
                    break;
                }
                case 73:
                {
                    GameScreen.setNpcBehavior((byte)ScriptInterpreter.args[0], ScriptInterpreter.args[1]);
                    break;
                }
                // the position is packed as in command 44, from args[2] and args[3] and from
                // args[4] and args[5].
                case 71:
                {
                    GameMain.spawnUnit((byte)ScriptInterpreter.args[0], (byte)ScriptInterpreter.args[1], (ScriptInterpreter.args[2] << 8) + ScriptInterpreter.args[3], (ScriptInterpreter.args[4] << 8) + ScriptInterpreter.args[5]);
                    break;
                }
                case 83:
                {
                    GameMain.addUnit((byte)ScriptInterpreter.args[0], (byte)ScriptInterpreter.args[1], (byte)ScriptInterpreter.args[2], (byte)ScriptInterpreter.args[3]);
                    break;
                }
                // unknown commands are skipped; continue re-tests running, so the stop bit still
                // applies to them.
                default:
                {
                    continue;
                }
            }
        }
    }
}
