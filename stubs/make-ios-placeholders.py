#!/usr/bin/env python3
# Stand-in for the device-side iOS files the programs ship in their ios/ folders: writes
# placeholder dylibs (a Mach-O header with an LC_ID_DYLIB command, no code) and
# TouchTestAgent.ipa (Payload/TouchTestAgent.app with an XML Info.plist and a small 64-bit
# Mach-O executable), which is all the programs open.
#   python3 stubs/make-ios-placeholders.py [DIST_DIR]     (default: stubs/dist beside this file)
# writes DIST/MakeAppTouchTestable/ios/{libTouchTestDriver.dylib,TouchTestAgent.ipa} and
# DIST/AddMPulse/ios/{libMPulse.dylib,libMPulseTTD.dylib}. Output is the same on every run.
import os
import plistlib
import struct
import sys
import zipfile

MH_EXECUTE = 2
MH_DYLIB = 6
CPU_ARM64 = 0x0100000C
CPU_ARMV7 = (12, 9)
LC_SEGMENT = 0x1
LC_SEGMENT_64 = 0x19
LC_ID_DYLIB = 0xD
LC_MAIN = 0x80000028
CODE_OFFSET = 0x400
# arm64 "mov w0, #0; ret" (also filler for 32-bit slices, which are never run)
CODE = bytes.fromhex('00008052c0035fd6')


def name16(name):
    return name.encode('ascii').ljust(16, b'\0')


def macho(filetype=MH_EXECUTE, is64=True, dylib_name=None):
    """A little-endian Mach-O file: a __TEXT segment whose __text section starts at
    CODE_OFFSET, LC_MAIN (executables) or LC_ID_DYLIB (dylibs), and zeros up to the code."""
    size = CODE_OFFSET + len(CODE)
    commands = []
    if is64:
        section = struct.pack('<16s16sQQIIIIIIII', name16('__text'), name16('__TEXT'),
                              0x100000000 + CODE_OFFSET, len(CODE), CODE_OFFSET, 2, 0, 0,
                              0x80000400, 0, 0, 0)
        commands.append(struct.pack('<II16sQQQQiiII', LC_SEGMENT_64, 72 + len(section),
                                    name16('__TEXT'), 0x100000000, 0x4000, 0, size, 5, 5, 1, 0)
                        + section)
    else:
        section = struct.pack('<16s16sIIIIIIIII', name16('__text'), name16('__TEXT'),
                              0x4000 + CODE_OFFSET, len(CODE), CODE_OFFSET, 2, 0, 0,
                              0x80000400, 0, 0)
        commands.append(struct.pack('<II16sIIIIiiII', LC_SEGMENT, 56 + len(section),
                                    name16('__TEXT'), 0x4000, 0x4000, 0, size, 5, 5, 1, 0)
                        + section)
    if dylib_name is not None:
        align = 8 if is64 else 4
        name = dylib_name.encode('utf-8') + b'\0'
        cmdsize = (24 + len(name) + align - 1) // align * align
        commands.append(struct.pack('<IIIIII', LC_ID_DYLIB, cmdsize, 24, 2, 0x10000, 0x10000)
                        + name.ljust(cmdsize - 24, b'\0'))
    else:
        commands.append(struct.pack('<IIQQ', LC_MAIN, 24, CODE_OFFSET, 0))
    body = b''.join(commands)
    if is64:
        header = struct.pack('<IIIIIIII', 0xFEEDFACF, CPU_ARM64, 0, filetype, len(commands),
                             len(body), 0x00200085, 0)
    else:
        header = struct.pack('<IIIIIII', 0xFEEDFACE, CPU_ARMV7[0], CPU_ARMV7[1], filetype,
                             len(commands), len(body), 0x00200085)
    data = header + body
    return data.ljust(CODE_OFFSET, b'\0') + CODE


def fat(slices, align=12):
    """A fat (universal) file: big-endian fat header and fat_arch entries, then each
    (cputype, cpusubtype, data) slice at a 2**align boundary."""
    header = struct.pack('>II', 0xCAFEBABE, len(slices))
    offset = 1 << align
    arches = b''
    body = b''
    for cputype, cpusubtype, data in slices:
        arches += struct.pack('>IIIII', cputype, cpusubtype, offset, len(data), align)
        padded = data.ljust((len(data) + (1 << align) - 1) >> align << align, b'\0')
        body += padded
        offset += len(padded)
    return (header + arches).ljust(1 << align, b'\0') + body


def write_zip(path, entries):
    """entries: (name, bytes, unix mode) in order; fixed timestamps keep the output stable."""
    with zipfile.ZipFile(path, 'w', zipfile.ZIP_DEFLATED) as z:
        for name, data, mode in entries:
            info = zipfile.ZipInfo(name, date_time=(2020, 1, 1, 0, 0, 0))
            info.external_attr = mode << 16
            info.compress_type = zipfile.ZIP_DEFLATED
            z.writestr(info, data)


def agent_ipa(path):
    info = {
        'CFBundleDevelopmentRegion': 'en',
        'CFBundleExecutable': 'TouchTestAgent',
        'CFBundleIdentifier': 'com.dalnonex.TouchTestAgent',
        'CFBundleInfoDictionaryVersion': '6.0',
        'CFBundleName': 'TouchTestAgent',
        'CFBundlePackageType': 'APPL',
        'CFBundleShortVersionString': '1.0',
        'CFBundleVersion': '1.0',
        'LSRequiresIPhoneOS': True,
        'UIDeviceFamily': [1, 2],
    }
    write_zip(path, [
        ('Payload/', b'', 0o40755),
        ('Payload/TouchTestAgent.app/', b'', 0o40755),
        ('Payload/TouchTestAgent.app/Info.plist', plistlib.dumps(info), 0o100644),
        ('Payload/TouchTestAgent.app/PkgInfo', b'APPL????', 0o100644),
        ('Payload/TouchTestAgent.app/TouchTestAgent', macho(), 0o100755),
    ])


def main(dist):
    matt = os.path.join(dist, 'MakeAppTouchTestable', 'ios')
    amp = os.path.join(dist, 'AddMPulse', 'ios')
    for folder in (matt, amp):
        os.makedirs(folder, exist_ok=True)
    for folder, name in ((matt, 'libTouchTestDriver.dylib'), (amp, 'libMPulse.dylib'),
                         (amp, 'libMPulseTTD.dylib')):
        with open(os.path.join(folder, name), 'wb') as f:
            f.write(macho(MH_DYLIB, dylib_name='@executable_path/' + name))
    agent_ipa(os.path.join(matt, 'TouchTestAgent.ipa'))


if __name__ == '__main__':
    main(sys.argv[1] if len(sys.argv) > 1 else
         os.path.join(os.path.dirname(os.path.abspath(__file__)), 'dist'))
