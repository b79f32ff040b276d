package com.dalnonex.makeapptouchtestable.appbundle;

import com.dalnonex.makeapptouchtestable.instrument.InstrumentationException;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Adds an LC_LOAD_DYLIB load command to every slice of a Mach-O file (thin or fat, 32- or
 * 64-bit, either byte order). The command goes into the zero-filled space between the end of
 * the load commands and the first section's data; the file keeps its length.
 */
class MachOEditor
{
    private static final int FAT_MAGIC = 0xCAFEBABE;
    private static final int MH_MAGIC = 0xFEEDFACE;
    private static final int MH_MAGIC_64 = 0xFEEDFACF;
    private static final int LC_SEGMENT = 0x1;
    private static final int LC_SEGMENT_64 = 0x19;
    private static final int LC_LOAD_DYLIB = 0xC;
    /** Version 1.0.0, packed as xxxx.yy.zz. */
    private static final int DYLIB_VERSION = 0x10000;

    /**
     * Adds a command loading dylibPath (e.g. "@executable_path/libX.dylib") to each slice of file.
     *
     * @throws InstrumentationException UnableToModifyMachOBinaryHeaders when the file is not a
     * Mach-O file or a slice has no zero-filled room for the command
     */
    static void addLoadDylib(File file, String dylibPath) throws Exception
    {
        byte[] data = Files.readAllBytes(file.toPath());
        try
        {
            ByteBuffer fat = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            if (data.length >= 8 && fat.getInt(0) == FAT_MAGIC)
            {
                // fat_arch entries of 20 bytes follow the 8-byte fat header: cputype, cpusubtype,
                // offset, size, align.
                int count = fat.getInt(4);
                for (int i = 0; i < count; i++)
                {
                    int offset = fat.getInt(8 + i * 20 + 8);
                    int size = fat.getInt(8 + i * 20 + 12);
                    addToSlice(ByteBuffer.wrap(data, offset, size).slice(), dylibPath, file);
                }
            }
            else
            {
                addToSlice(ByteBuffer.wrap(data), dylibPath, file);
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            // Offsets or counts that point outside the file: not a usable Mach-O file.
            throw new InstrumentationException(InstrumentationException.UNABLE_TO_MODIFY_MACH_O_BINARY_HEADERS, e, new Object[] { file.getName() });
        }
        Files.write(file.toPath(), data);
    }

    private static void addToSlice(ByteBuffer slice, String dylibPath, File file) throws InstrumentationException
    {
        int magic = slice.order(ByteOrder.BIG_ENDIAN).getInt(0);
        if (magic == Integer.reverseBytes(MH_MAGIC) || magic == Integer.reverseBytes(MH_MAGIC_64))
        {
            slice.order(ByteOrder.LITTLE_ENDIAN);
            magic = Integer.reverseBytes(magic);
        }
        if (magic != MH_MAGIC && magic != MH_MAGIC_64)
        {
            throw new InstrumentationException(InstrumentationException.UNABLE_TO_MODIFY_MACH_O_BINARY_HEADERS, new Object[] { file.getName() });
        }
        boolean is64 = magic == MH_MAGIC_64;
        int headerSize = is64 ? 32 : 28;
        int ncmds = slice.getInt(16);
        int sizeofcmds = slice.getInt(20);

        // The first section's file offset bounds the free space; zero-fill sections have none.
        int firstData = slice.limit();
        int pos = headerSize;
        for (int i = 0; i < ncmds; i++)
        {
            int cmd = slice.getInt(pos);
            if (cmd == (is64 ? LC_SEGMENT_64 : LC_SEGMENT))
            {
                int nsects = slice.getInt(pos + (is64 ? 64 : 48));
                int section = pos + (is64 ? 72 : 56);
                for (int s = 0; s < nsects; s++)
                {
                    int offset = slice.getInt(section + (is64 ? 48 : 40));
                    if (offset > 0 && offset < firstData)
                    {
                        firstData = offset;
                    }
                    section += is64 ? 80 : 68;
                }
            }
            pos += slice.getInt(pos + 4);
        }

        // dylib_command: cmd, cmdsize, name offset, timestamp, current and compatibility
        // versions, then the zero-terminated name padded to the pointer size.
        byte[] name = dylibPath.getBytes(StandardCharsets.UTF_8);
        int align = is64 ? 8 : 4;
        int size = (24 + name.length + 1 + align - 1) / align * align;
        int start = headerSize + sizeofcmds;
        boolean room = start + size <= firstData;
        for (int i = start; room && i < start + size; i++)
        {
            room = slice.get(i) == 0;
        }
        if (!room)
        {
            throw new InstrumentationException(InstrumentationException.UNABLE_TO_MODIFY_MACH_O_BINARY_HEADERS, new Object[] { file.getName() });
        }

        slice.putInt(start, LC_LOAD_DYLIB);
        slice.putInt(start + 4, size);
        slice.putInt(start + 8, 24);
        slice.putInt(start + 12, 2);
        slice.putInt(start + 16, DYLIB_VERSION);
        slice.putInt(start + 20, DYLIB_VERSION);
        for (int i = 0; i < name.length; i++)
        {
            slice.put(start + 24 + i, name[i]);
        }
        slice.putInt(16, ncmds + 1);
        slice.putInt(20, sizeofcmds + size);
    }
}
