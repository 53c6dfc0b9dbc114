// Runs the page's own script against a port that answers as the activity does.
import { test } from 'node:test';
import assert from 'node:assert/strict';
import { execFileSync } from 'node:child_process';
import { mkdtempSync, writeFileSync } from 'node:fs';
import { tmpdir } from 'node:os';
import { join } from 'node:path';

const elements = {}, listeners = {};
const element = (id) => elements[id] ??= { id, disabled: false, value: '', textContent: '', files: null,
  addEventListener: (type, handler) => { listeners[id] = handler; } };
globalThis.document = { getElementById: element };
globalThis.addEventListener = (type, handler) => { listeners[type] = handler; };
await import('../../main/assets/backup369/app.mjs');

// The activity's side: begin checks the name, chunks must come in order, finish needs every byte.
function activity() {
  const port = { received: [], bytes: null, written: 0 };
  port.postMessage = (text) => {
    const { id, command, args } = JSON.parse(text); let reply = { id, data: {} };
    if (command === 'begin' && /^[\p{L}\p{N}_. -]+\.(b369|zip)$/u.test(args.name)) port.bytes = new Uint8Array(args.bytes);
    else if (command === 'chunk' && port.bytes && args.offset === port.written) {
      const chunk = Buffer.from(args.data, 'base64'); port.bytes.set(chunk, port.written); port.written += chunk.length;
    } else if (command === 'finish' && port.bytes && port.written === port.bytes.length)
      reply.data = { name: 'b.zip', size: port.written, path: 'Download/BACKUP369/b.zip' };
    else reply = { id, error: 'NATIVE_WRITE' };
    port.received.push(command);
    setTimeout(() => port.onmessage({ data: JSON.stringify(reply) }));
  };
  listeners.message({ data: 'backup369-native-ready', ports: [port] });
  return port;
}
async function create(name) {
  element('files').files = [new File(['first file\n'], 'notes.txt'), new File(['zweite Datei ü\n'], 'liste ü.csv')];
  element('name').value = name;
  const running = listeners.create();
  assert.equal(element('createFields').disabled, true);
  assert.equal(element('cancel').disabled, false);
  await running;
  assert.equal(element('createFields').disabled, false);
  assert.equal(element('cancel').disabled, true);
  return element('status').textContent;
}

test('create sends a zip of the picked files and shows where it was saved', async () => {
  const port = activity();
  assert.match(await create('b.zip'), /Download\/BACKUP369\/b\.zip/);
  assert.deepEqual(port.received, ['begin', 'chunk', 'finish']);
  const file = join(mkdtempSync(join(tmpdir(), 'page-')), 'b.zip'); writeFileSync(file, port.bytes);
  const unzip = (...args) => execFileSync('unzip', [...args], { encoding: 'utf8' });
  unzip('-tq', file);
  assert.equal(unzip('-p', file, 'notes.txt'), 'first file\n');
  assert.equal(unzip('-p', file, 'liste ü.csv'), 'zweite Datei ü\n');
});

test('an error reply shows the code and frees the form', async () => {
  activity();
  assert.match(await create('a/b.zip'), /NATIVE_WRITE/);
});
