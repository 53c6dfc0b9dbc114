// The page's script: takes the port that the activity hands over and runs the create form.
import { connect, createBackup } from './export.mjs';

const element = (id) => document.getElementById(id);
const show = (text) => { element('status').textContent = text; };
let request = null, running = null;

// The activity polls the ready flag and then posts the port, so the listener comes first.
addEventListener('message', (event) => {
  if (event.data === 'backup369-native-ready' && event.ports && event.ports[0]) request = connect(event.ports[0]);
});
globalThis.__backup369NativeReady = true;

element('create').addEventListener('click', async () => {
  if (!request) { show('The app is not connected.'); return; }
  const files = element('files').files;
  if (!files || !files.length) { show('Pick the files to back up first.'); return; }
  const state = running = { transfer: crypto.randomUUID(), cancelled: false };
  // While the export runs the fieldset is disabled (the activity's back reads that) and Cancel is on.
  element('createFields').disabled = true; element('cancel').disabled = false;
  show('Creating the backup…');
  try {
    const saved = await createBackup(request, files, element('name').value, state);
    show(`Saved ${saved.path} (${saved.size} bytes).`);
  } catch (error) {
    show(state.cancelled ? 'The backup was cancelled.' : `The backup failed: ${error.message}`);
  } finally {
    running = null; element('createFields').disabled = false; element('cancel').disabled = true;
  }
});

element('cancel').addEventListener('click', () => {
  if (!running) return;
  running.cancelled = true; show('The backup was cancelled.');
  request('abort', { transfer: running.transfer }).catch(() => {});
});
