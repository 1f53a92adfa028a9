#!/usr/bin/env python3
"""Stand-in for the electronic scale, a device that is not rebuilt here: it plays the scale on a
pseudo-terminal for the app and the beldefen SDK.

Its first line is the device path it serves (/dev/pts/N: set the app's Port_List to pts/N).
After that it prints one line for each command it receives. Every frame is computed from the
load it holds, with zero, tare and calibration applied, in the layouts of README.md's table.
Standard input takes "load KG" and "price P" while it runs.

    python3 stubs/scale.py --type SMART --load 1.234 [--price 5] [--rate 0]
"""
import argparse
import os
import pty
import select
import sys
import time
import tty

ESC_LENGTHS = {(0, 1): 4, (0, 2): 7, (0, 3): 4}


def w9(value):
    return ('%9.3f' % value)[:9].encode()


def p8(value):
    return ('%8.2f' % value)[:8].encode()


class Scale:
    def __init__(self, args):
        self.type = args.type
        self.load = args.load
        self.load_time = 0.0
        self.price = args.price
        self.rate = args.rate
        self.zero = 0.0
        self.tare = 0.0
        self.factor = 1.0
        self.cal_range = 0
        self.cal_weight = 0
        self.calibrating = False
        self.tcs_next = 0
        self.in_plu = False
        self.master, self.slave = pty.openpty()
        tty.setraw(self.slave)
        os.set_blocking(self.master, False)

    def gross(self):
        return (self.load - self.zero) * self.factor

    def net(self):
        return self.gross() - self.tare

    def stable(self):
        return time.time() - self.load_time >= 1.0

    def weight_frame(self, polled):
        if self.type == 'TCS':
            prefix, value = [(b'ww', self.gross()), (b'wn', self.tare), (b'wt', self.net())][self.tcs_next]
            self.tcs_next = (self.tcs_next + 1) % 3
            return prefix + w9(value)
        if self.type == 'ACS' and polled:
            total = self.net() * self.price
            return (b'\x01\x02' + p8(total) + b'   ' + (b'S' if self.stable() else b'U') + w9(self.net())
                    + b'   ' + p8(self.price) + b' \x03\x04')
        frame = b'\x01\x02' + w9(self.net()) + bytes((0x48 if self.stable() else 0x40, 0)) + b'\x03\x04'
        return frame + b'\r' if self.type == 'ACS' else frame

    def cal_lines(self):
        return b'C%d\r\nF%d\r\nW%s\r\n' % (self.cal_range, self.cal_weight, w9(self.net()))

    def send(self, data):
        try:
            os.write(self.master, data)
        except BlockingIOError:
            pass  # nobody reads: the frame is lost, as on a real line

    def log(self, text):
        print(text, flush=True)

    def read(self, polled=True):
        self.log('read')
        self.calibrating = False
        self.send(self.weight_frame(polled))

    def set_zero(self):
        self.log('zero')
        self.zero, self.tare = self.load, 0.0

    def set_tare(self):
        self.log('tare')
        self.tare = self.gross()

    def command(self, buf):
        """Handles the command at the start of buf; returns the bytes it took, 0 if incomplete."""
        first = buf[0]
        if first == 0x1B:
            if len(buf) < 3:
                return 0
            key = (buf[1], buf[2])
            size = ESC_LENGTHS.get(key, 3)
            if len(buf) < size:
                return 0
            if key == (1, 1):
                self.read()
            elif key == (1, 2):
                self.set_zero()
            elif key == (2, 2):
                self.set_tare()
            elif key == (0, 3):
                self.rate = buf[3]
                self.calibrating = False
                self.log('backrate %d' % self.rate)
            elif key == (0, 2):
                self.log('baud %d' % int.from_bytes(buf[3:7], 'big'))
            elif key == (0, 1) and buf[3] == 0xC0:
                raw = self.load - self.zero
                if self.cal_weight > 0 and raw > 0:
                    self.factor = self.cal_weight / raw
                self.calibrating = True
                self.log('adj')
            else:
                self.log('unknown ' + buf[:size].hex())
            return size
        if first == 0x85:
            if len(buf) < 2:
                return 0
            {0x12: self.read, 0x10: self.set_zero, 0x11: self.set_tare}.get(
                buf[1], lambda: self.log('unknown ' + buf[:2].hex()))()
            return 2
        if first in b'RZT':
            {ord('R'): self.read, ord('Z'): self.set_zero, ord('T'): self.set_tare}[first]()
            return 1
        end = buf.find(b'\r\n')
        if end < 0:
            return 0
        self.line(buf[:end].decode('gb2312', 'replace'))
        return end + 2

    def line(self, text):
        if text == 'plu' or text == 'end':
            self.in_plu = text == 'plu'
            self.log(text)
        elif self.in_plu:
            self.log('row ' + text)
        elif text.startswith('C'):
            self.log('corp ' + text[1:])
        elif text.count(',') == 1 and text.replace(',', '').isdigit():
            self.cal_range, self.cal_weight = map(int, text.split(','))
            self.calibrating = True
            self.log('range %d,%d' % (self.cal_range, self.cal_weight))
        else:
            self.log('unknown ' + text)

    def stdin_line(self, text):
        words = text.split()
        if len(words) == 2 and words[0] == 'load':
            self.load, self.load_time = float(words[1]), time.time()
        elif len(words) == 2 and words[0] == 'price':
            self.price = float(words[1])

    def run(self):
        self.log(os.ttyname(self.slave))
        inputs = [self.master, sys.stdin]
        buf = b''
        typed = b''
        next_send = time.time()
        while True:
            period = 0.2 if self.calibrating else (1.0 / self.rate if self.rate > 0 else None)
            now = time.time()
            if period is not None and now >= next_send:
                self.send(self.cal_lines() if self.calibrating else self.weight_frame(False))
                next_send = now + period
            timeout = None if period is None else max(0.0, next_send - now)
            ready, _, _ = select.select(inputs, [], [], timeout)
            if self.master in ready:
                buf += os.read(self.master, 4096)
                while buf:
                    taken = self.command(buf)
                    if taken == 0:
                        break
                    buf = buf[taken:]
            if sys.stdin in ready:
                chunk = os.read(sys.stdin.fileno(), 4096)
                if not chunk:
                    inputs.remove(sys.stdin)
                    chunk = b'\n'  # a last line without its newline still counts
                typed += chunk
                while b'\n' in typed:
                    line, typed = typed.split(b'\n', 1)
                    self.stdin_line(line.decode())
            if period is None:
                next_send = time.time()


def main():
    parser = argparse.ArgumentParser(description='Scale stand-in on a pseudo-terminal')
    parser.add_argument('--type', choices=('SMART', 'TCS', 'ACS'), default='SMART')
    parser.add_argument('--load', type=float, default=0.0, help='kg on the pan')
    parser.add_argument('--price', type=float, default=0.0, help='unit price')
    parser.add_argument('--rate', type=int, default=0, help='frames a second sent on its own')
    Scale(parser.parse_args()).run()


if __name__ == '__main__':
    main()
