#!/usr/bin/env python3
"""Stand-in for the bus of light-control modules behind a serial port (a device this machine lacks).

It makes a socat pseudo-terminal pair, links the program's end at /dev/ttyUSB<n> and answers there
as the master module (or, with --usb, the USB interface) and the modules behind it would. The
modules come from a JSON file (modules.json beside this file); what they are sent is kept while it
runs. Console commands on standard input: "unplug N", "plug N", "list", "switches", "pwm", "gear N",
"refuse N B" (module N refuses firmware block B, -1 none), "quit".

Frames: start byte 0xa5, length (two bytes, low first), payload, checksum (sum of the payload).
The program's payload is target, command, data; the reply's payload is status, data.
"""
import argparse, json, math, os, subprocess, sys, threading, time, tty

START = 0xa5
LOCAL = 0xfe
OK, ADDRESSED, NO_ANSWER, REFUSED, TRANSFER_ERROR = 0x00, 0x82, 0x81, 0x84, 0x85
USB_INTERFACE = {"name": "USB-Interface", "deviceId": "USB-Interface", "deviceClass": 0, "uid": "0F3A0FE0",
                 "outputs": [0, 0], "mixers": [0, 0], "romVersion": "V4.05", "bootloaderVersion": "V4.03"}
FUNCTIONS = {1: ["Aus", "Servo", "Pendeln"], 2: ["Aus", "Dauerlicht", "Blinken", "Blitzen"], 3: ["Aus", "Sound"]}
OUTPUT_TYPE = {1: 2, 2: 1, 3: 3}                 # device class -> output type (1 servo, 2 light, 3 sound)
FUNCTION_GLOBAL = {1: 0x38, 2: 0x22, 3: 0xb6}    # output type -> first value of a function's own settings
DATA_TAGS = bytes([0x01, 0x05])                  # groups of switched functions the master reports
CHANNELS = 8                                     # receiver channels the master reads
LEARNING_STEPS = (3, 5, 6, 7, 8, 9)              # steps of each channel's learning run


def text(value):
    return value.encode("latin-1")


class Module:
    def __init__(self, spec):
        self.spec = spec
        self.address = spec.get("address", 0)   # a module that was addressed before keeps its address
        self.plugged = spec.get("plugged", True)
        self.uid = bytes.fromhex(spec.get("uid", "00000000"))
        self.firmware_damaged = spec.get("firmwareDamaged", False)
        self.bootloader = self.firmware_damaged  # damaged firmware: it stays in its bootloader
        self.blocks = {}                         # firmware blocks received in the bootloader
        self.refuse_block = -1                   # a block that the module refuses
        self.aliases = set()                     # a damaged module keeps its old address too
        self.lossy = spec.get("lossy", 0)        # loopbacks with data that fail
        self.name = spec["name"]
        self.name_length = 20 if self.track() < 4 else 32
        self.globals = {int(k, 0): v for k, v in spec.get("globals", {"0x50": 80, "0x51": 5, "0x79": 1}).items()}
        self.output_type = OUTPUT_TYPE.get(spec["deviceClass"], 2)
        count, maximum = spec["outputs"]
        self.count = count
        self.maximum = maximum
        self.resets = 0
        self.restart_until = 0
        # each output's values of its first (index n) and second function (index n + maximum);
        # a write addresses a value by output and position, the name at 0
        self.outputs = []
        self.options = []
        for group in range(2):
            for n in range(maximum):
                values = [[0x01, "Ausgang %d" % (n + 1)], [0x02, 0], [0x03, 255]] if group == 0 else []
                values += [[FUNCTION_GLOBAL[self.output_type], 0], [0x23, 1 if group == 0 else 0], [0x24, 10]]
                self.outputs.append(values)
                self.options.append(self.output_type | (0x20 if n in spec.get("locked", []) else 0))

    def padded(self, name):
        return text(name.ljust(self.name_length)[:self.name_length])

    def output_settings(self):
        out = b""
        for index, values in enumerate(self.outputs):
            data = b""
            for position, (tag, value) in enumerate(values):
                data += bytes([tag]) + (self.padded(value) if isinstance(value, str) else bytes([value]))
                if index < self.maximum and position == 0:
                    data += bytes([0x29, self.options[index]])
            out += bytes([index, len(data) + 1]) + data
        return out

    def global_settings(self):
        return bytes([0x00]) + self.padded(self.name) + b"".join(bytes([t, v]) for t, v in self.globals.items())

    def scripts(self):
        return b"".join(bytes([self.output_type, nr, len(name)]) + text(name)
                        for nr, name in enumerate(FUNCTIONS[self.output_type]))

    def record(self):
        s = self.spec
        address = self.address | (0x80 if s.get("damaged") else 0)
        out = bytes([address])
        out += bytes([len(self.uid)]) + self.uid
        device_id = text(s["deviceId"].ljust(20))
        out += bytes([len(device_id)]) + device_id
        name = text(self.name)
        out += bytes([len(name)]) + name
        count, maximum = self.count, self.maximum
        analog, digital = s["mixers"]
        if s.get("packed"):
            out += bytes([1, (maximum << 4) | count, 1, (analog << 4) | digital])
        else:
            out += bytes([2, count, maximum, 2, analog, digital])
        out += bytes([1, s["deviceClass"]])
        for key in ("romVersion", "bootloaderVersion"):
            value = text("" if key == "romVersion" and self.firmware_damaged else s.get(key, ""))
            out += bytes([len(value)]) + value
        return out

    def broken(self):
        """A damaged module, or one without a ROM version, has no firmware that answers."""
        return self.spec.get("damaged") or not self.spec.get("romVersion") or self.firmware_damaged

    def track(self):
        return int(self.spec.get("romVersion", "V0")[1])

    def take_firmware(self):
        """The image starts with "target;version;length;": a firmware for this module, or a
        bootloader. An incomplete image is not taken."""
        image = b"".join(self.blocks[n] for n in sorted(self.blocks))
        fields = image.decode("latin-1").split(";")
        if sorted(self.blocks) != list(range(len(self.blocks))) or len(fields) < 4 or not fields[2].isdigit() \
                or int(fields[2]) != len(image):
            return
        target, version = fields[:2]
        if target.startswith("M"):
            self.spec["bootloaderVersion"] = version
        elif target.split(" <UPDATE>")[0] in (self.spec["deviceId"], "empty"):
            self.spec["romVersion"] = version
            self.firmware_damaged = False

    def debug_data(self, record, pwm_table):
        """Chip data records: tag, length, data; a module other than the master starts with an
        unknown record (a serial number)."""
        ch = 4
        levels = bytes([128, 140] * ch + [100, 110] * ch + [150, 160] * ch)   # three blocks, 2 bytes per channel
        timings = b"".join(bytes([state, (2 * t) & 0xff, (2 * t) >> 8]) for state, t in ((1, 0), (3, 300), (2, 450), (0, 700)))
        errors = bytes([0x01 if self.spec.get("uncalibrated") else 0x00])
        records = [(0x0f, bytes([0x12, 0x34, 0x56, 0x78, 0x9a, self.address]))] if self.address != 1 else []
        records += [(1, b"\xff"), (2, b"\xfd"), (3, b"\xd9"), (4, b"\xe2"), (5, b"\x01"), (6, b"\x02"), (7, levels),
                    (8, b"\x78"), (9, pwm_table if self.address == 1 else b""), (0x0a, errors), (0x0e, b"\x03"),
                    (0x0b, timings), (0x0c, b"\x0f"), (0x0d, b"\x04")]
        return b"".join(bytes([tag, len(d)]) + d for tag, d in records if (record == 0 or record == tag) and d)

    def handle(self, command, data):
        """The commands that read and write a module's settings."""
        if command == 0x20:                      # GetScripts
            return OK, self.scripts()
        if command == 0x21:                      # MasterGetAllGlobalSettings
            return OK, self.global_settings()
        if command == 0x22:                      # MasterGetAllOutputSettings
            return OK, self.output_settings()
        if command == 0x25:                      # SetGlobalSetting
            self.globals[data[0]] = data[1]
            return OK, b""
        if command == 0x26:                      # SetGlobalSettingString
            if data[0] == 0x00:
                self.name = bytes(data[1:]).decode("latin-1").strip()
            return OK, b""
        if command in (0x27, 0x28):              # SetOutputSettingByte, SetOutputSettingString
            output, position = data[0], data[1]
            value = data[2] if command == 0x27 else bytes(data[2:]).decode("latin-1").strip()
            self.outputs[output][position][1] = value
            return OK, b""
        if command == 0x29:                      # GetNrOfOutputs
            return OK, bytes([self.count, self.maximum])
        if command == 0x2a:                      # setNrOfOutputs
            self.count = data[0]
            return OK, b""
        if command == 0x2b:                      # SetFunctionForOutputPlain: from the function number
            values = self.outputs[data[0]]       # on (flag 1) or from the value after it (flag 0)
            position = [tag for tag, _ in values].index(0x23) + (0 if data[1] else 1)
            for value in data[2:]:
                values[position][1] = value
                position += 1
            return OK, b""
        if command == 0x2c:                      # Reset: the module restarts, silent for a second
            self.resets += 1
            self.bootloader = False
            self.restart_until = time.time() + 1.0
            return OK, b""
        return REFUSED, b""


class Bus:
    def __init__(self, modules, usb):
        self.modules = modules
        self.switches = {0x01: 0, 0x05: 0}       # switched functions: tag -> bits (function n = bit n-1)
        # the PWM mapping table: a channel each, flags (channel) then plus, minus, middle (low first)
        self.pwm_table = b"".join(bytes([c + 1]) + (2000).to_bytes(2, "little") + (1000).to_bytes(2, "little")
                                  + (1500).to_bytes(2, "little") for c in range(CHANNELS))
        self.learning_since = None
        self.gear = None                         # None: the gear changes every second
        modules[0].address = 1                   # the master module, at the port, is always 1
        self.usb = usb
        self.interface = Module(USB_INTERFACE)
        self.interface.address = LOCAL
        self.timeout = 8
        self.lock = threading.Lock()

    def plugged(self):
        return [m for m in self.modules if m.plugged and m.restart_until < time.time()]

    def module(self, address):
        for m in self.plugged():
            if address != 0 and (m.address == address or address in m.aliases):
                return m
        return None

    def address_new(self):
        """Gives each plugged module without an address the next free one; True if any got one."""
        used = {m.address for m in self.modules if m.address}
        new = False
        for m in self.plugged():
            if not m.address:
                m.address = next(a for a in range(1, 0x7f) if a not in used)
                used.add(m.address)
                new = True
        return new

    @staticmethod
    def words(values):
        return b"".join(int(v).to_bytes(2, "little") for v in values)

    def live(self, command, data):
        """Live data and channel learning of the master, on its own clock."""
        now = time.time()
        sticks = [1500 + 400 * math.sin(now + k) for k in range(4)]
        if command == 0x30:                      # GetLiveData: switch bits, gear, channels, sticks
            gear = int(now) % 4 if self.gear is None else self.gear
            base = self.switches[0x01].to_bytes(4, "little") + bytes([(gear & 1) << 4 | (gear & 2) << 4])
            return OK, (bytes([0x01, 5]) + base + bytes([0x05, 1, self.switches[0x05] & 0xff])
                        + bytes([0x44, 2 * CHANNELS]) + self.words(1500 + 400 * math.sin(now / 2 + c) for c in range(CHANNELS))
                        + bytes([0x61, 8]) + self.words(abs(v - 1500) for v in sticks))
        if command == 0x31:                      # GetLiveDataChannelLearning: status, raw sticks
            status = 0
            if self.learning_since == 0:         # the run starts with the first poll after the start
                self.learning_since = now
            if self.learning_since is not None:
                step = int((now - self.learning_since) / 0.3)
                status = 0xff if step >= 4 * len(LEARNING_STEPS) else \
                    (step // len(LEARNING_STEPS)) << 4 | LEARNING_STEPS[step % len(LEARNING_STEPS)]
            return OK, bytes([0x02, 1, status, 0x61, 8]) + self.words(sticks)
        if command == 0x32:                      # StartChannelLearning
            self.learning_since = 0
            return OK, b""
        if command == 0x33:                      # StopChannelLearning
            self.learning_since = None
            return OK, b""
        if command == 0x34:                      # setFctDirect: tag, function, on/off
            tag, function, on = data[0], data[1], data[2]
            bit = 1 << (function - 1)
            self.switches[tag] = (self.switches.get(tag, 0) | bit) if on else (self.switches.get(tag, 0) & ~bit)
            return OK, b""
        if data:                                 # GetSetPwmMappingTable with a table: write it
            self.pwm_table = bytes(data)
        return OK, self.pwm_table

    def records(self, start):
        return b"".join(m.record() for m in self.plugged() if m.address >= start)

    def handle(self, target, command, data):
        with self.lock:
            return self._handle(target, command, data)

    def _handle(self, target, command, data):
        # commands of the node at the port, whatever their target
        if command == 0x05:                      # SetTimeOut
            self.timeout = data[0]
            return OK, b""
        if command in (0x0e, 0x0f):              # StartIo, StopIo
            return OK, b""
        if command == 0x10:                      # Ping; the USB interface answers it too
            usb = [self.interface] if self.usb else []
            return OK, bytes(m.address | (0x80 if m.broken() else 0) for m in self.plugged() + usb if m.address)
        if command == 0x11:                      # FindDamagedModules
            return OK, bytes(m.address for m in self.plugged() if m.address and m.broken())
        if command == 0x01:                      # MasterConnect
            return OK, bytes([len([m for m in self.plugged() if m.address])])
        if command == 0x02:                      # MasterConnectAndGetSystemInformation
            if self.address_new():
                return ADDRESSED, b""
            return OK, self.records(1)
        if command in range(0x30, 0x36):
            return self.live(command, data)
        m = (self.interface if self.usb else None) if target == LOCAL else self.module(target)
        if m is None:
            return NO_ANSWER, b""
        if command == 0x03:                      # getSystemInformation; the master's is the bus's
            return OK, self.records(1) if target == 1 else m.record()
        if command == 0x0d and m.firmware_damaged:   # setAddress: the damaged one answers to both
            m.aliases.add(m.address)
            m.address = data[0]
            return OK, b""
        if m.broken() and command not in (0x07, 0x08, 0x09, 0x0a) and not (m.firmware_damaged and command == 0x06):
            return NO_ANSWER, b""
        if command == 0x04:                      # GetDeviceId
            return OK, text(m.spec["deviceId"].ljust(20))
        if command == 0x06:                      # loopBack
            if data and m.lossy > 0:
                m.lossy -= 1
                return TRANSFER_ERROR, b""
            return OK, bytes(data)
        if command == 0x07:                      # GetBootloaderActive
            if m.bootloader:
                return OK, m.uid + text(m.spec["deviceId"].ljust(20))
            return REFUSED, b""
        if command == 0x08:                      # GetBootloaderVersion
            return OK, text(m.spec.get("bootloaderVersion", ""))
        if command == 0x09:                      # StartBootloader
            m.bootloader = True
            m.blocks = {}
            return OK, b""
        if command == 0x0a:                      # LeaveBootloader: a complete image is taken
            m.take_firmware()
            m.bootloader = m.firmware_damaged
            return OK, b""
        if command == 0x13:                      # WriteFirmwareBlock: number, sum of the data, data
            number, check, block = data[0] | data[1] << 8, data[2], bytes(data[3:])
            if not m.bootloader or number == m.refuse_block or sum(block) & 0xff != check:
                return REFUSED, b""
            m.blocks[number] = block
            return OK, b""
        if command == 0x0b:                      # setUid
            m.uid = bytes(data[:4])
            return OK, b""
        if command == 0x0c:                      # setUidSecured: firmware before V4 doesn't know it
            if m.track() < 4:
                return ADDRESSED, b""
            if m.uid.hex() not in ("00000000", "ffffffff"):
                return REFUSED, b""
            m.uid = bytes(data[:4])
            return OK, b""
        if command == 0x0d:                      # setAddress
            m.address = data[0]
            return OK, b""
        if command == 0x24:                      # GetDataTags, the master's
            return OK, DATA_TAGS
        if command == 0x12:                      # GetDebugData: a record, or all for 0
            return OK, m.debug_data(data[0], self.pwm_table)
        return m.handle(command, data)


def frame(payload):
    return bytes([START, len(payload) & 0xff, len(payload) >> 8]) + payload + bytes([sum(payload) & 0xff])


def serve(bus, fd):
    buffer = bytearray()
    while True:
        try:
            chunk = os.read(fd, 1024)
        except OSError:
            time.sleep(0.05)
            continue
        buffer += chunk
        while True:
            while buffer and buffer[0] != START:
                del buffer[0]                     # e.g. the ping's wake-up byte
            if len(buffer) < 3:
                break
            length = buffer[1] | buffer[2] << 8
            if len(buffer) < 4 + length:
                break
            payload = bytes(buffer[3:3 + length])
            check = buffer[3 + length]
            del buffer[:4 + length]
            if check != sum(payload) & 0xff or length < 2:
                continue
            status, data = bus.handle(payload[0], payload[1], payload[2:])
            os.write(fd, frame(bytes([status]) + data))


def console(bus, done):
    for line in sys.stdin:
        words = line.split()
        if not words:
            continue
        if words[0] == "quit":
            done.set()
            return
        with bus.lock:
            if words[0] == "switches":
                print(" ".join("%02x:%x" % (tag, bits) for tag, bits in sorted(bus.switches.items())), flush=True)
                continue
            if words[0] == "gear" and len(words) > 1:
                bus.gear = int(words[1])
                print("gear %d" % bus.gear, flush=True)
                continue
            if words[0] == "refuse" and len(words) > 2:
                for m in bus.modules:
                    if m.address == int(words[1]):
                        m.refuse_block = int(words[2])
                print("refuse %s" % words[2], flush=True)
                continue
            if words[0] == "pwm":
                print(bus.pwm_table.hex(), flush=True)
                continue
            if words[0] in ("plug", "unplug") and len(words) > 1:
                for m in bus.modules:
                    if m.address == int(words[1]) or m.spec["name"] == words[1]:
                        m.plugged = words[0] == "plug"
                bus.address_new()
            for m in bus.modules:
                print("%3d %-12s %-20s uid %s outputs %d resets %d %s %s" % (
                    m.address, m.name, m.spec["deviceId"], m.uid.hex(), m.count, m.resets, m.spec.get("romVersion", "-"),
                    "plugged" if m.plugged else "unplugged"), flush=True)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--link", help="the program's end, /dev/ttyUSB<n> (default: the first free n)")
    parser.add_argument("--config", default=os.path.join(here, "modules.json"))
    parser.add_argument("--usb", action="store_true", help="answer as the USB interface in front of the master")
    parser.add_argument("--uncalibrated", action="store_true", help="the master's error log: channels not calibrated")
    parser.add_argument("--damaged-firmware", action="store_true", help="the master's firmware is damaged")
    args = parser.parse_args()
    link = args.link or next("/dev/ttyUSB%d" % n for n in range(100) if not os.path.lexists("/dev/ttyUSB%d" % n))
    own = "/tmp/bus-stand-in-%d" % os.getpid()
    with open(args.config) as f:
        specs = json.load(f)
    specs[0]["uncalibrated"] = specs[0].get("uncalibrated") or args.uncalibrated
    specs[0]["firmwareDamaged"] = specs[0].get("firmwareDamaged") or args.damaged_firmware
    bus = Bus([Module(spec) for spec in specs], args.usb)
    socat = subprocess.Popen(["socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0,link=" + own])
    try:
        for _ in range(100):
            if os.path.exists(link) and os.path.exists(own):
                break
            time.sleep(0.05)
        fd = os.open(own, os.O_RDWR | os.O_NOCTTY)
        tty.setraw(fd)
        threading.Thread(target=serve, args=(bus, fd), daemon=True).start()
        print("bus ready at " + link, flush=True)
        done = threading.Event()
        threading.Thread(target=console, args=(bus, done), daemon=True).start()
        while not done.wait(0.5):
            if socat.poll() is not None:
                break
    except KeyboardInterrupt:
        pass
    finally:
        socat.terminate()
        socat.wait()


if __name__ == "__main__":
    main()
