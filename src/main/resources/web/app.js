// Quartz dashboard: plain DOM code calling the same-origin /api routes.
'use strict';

const $ = id => document.getElementById(id);
const TOKEN_KEY = 'quartzToken';
const TABS = ['overview', 'console', 'files', 'plugins', 'players'];
let metricsTimer = null;
let ws = null;
let filePath = '';
let editing = null;
let page = 1;
let detailId = null;

// body: URLSearchParams (form), string (raw text) or object (JSON). asText keeps a 2xx body as text.
async function api(method, url, body, asText) {
    const opts = { method, credentials: 'same-origin', headers: {} };
    if (body instanceof URLSearchParams) {
        opts.body = body;
    } else if (typeof body === 'string') {
        opts.headers['Content-Type'] = 'text/plain; charset=utf-8';
        opts.body = body;
    } else if (body !== undefined) {
        opts.headers['Content-Type'] = 'application/json';
        opts.body = JSON.stringify(body);
    }
    const res = await fetch(url, opts).catch(() => null);
    if (!res) throw Object.assign(new Error('Server unreachable'), { status: 0 });
    const text = await res.text();
    let data = text;
    if (!asText || !res.ok) {
        try { data = JSON.parse(text); } catch (e) { /* not JSON: keep the text */ }
    }
    if (!res.ok || (data && data.success === false)) {
        if (res.status === 401 && !url.startsWith('/api/auth/')) showLogin('Session expired, log in again.');
        const message = (data && data.error) || (typeof data === 'string' && data) || 'HTTP ' + res.status;
        throw Object.assign(new Error(message), { status: res.status });
    }
    return data;
}

const form = o => new URLSearchParams(o);

function msg(id, text, ok) {
    const e = $(id);
    e.textContent = text || '';
    e.className = ok ? 'ok' : 'err';
}

function cell(c) {
    const td = document.createElement('td');
    if (c instanceof Node) td.append(c);
    else td.textContent = c == null ? '' : String(c);
    return td;
}

function addRow(tbody, cells, head) {
    const tr = document.createElement('tr');
    if (head) {
        const th = document.createElement('th');
        th.textContent = head;
        tr.append(th);
    }
    cells.forEach(c => tr.append(cell(c)));
    tbody.append(tr);
    return tr;
}

// Replaces the rows with toCells(item) for each item, or one spanning row with text none.
function fill(tbody, cols, list, toCells, none) {
    tbody.textContent = '';
    list.forEach(item => addRow(tbody, toCells(item)));
    if (!list.length) addRow(tbody, [none]).firstChild.colSpan = cols;
}

const loading = (tbody, cols) => fill(tbody, cols, [], null, 'Loading...');

// Key/value table: rows are [label, value].
function kv(id, rows) {
    $(id).textContent = '';
    rows.forEach(([k, v]) => addRow($(id), [v], k));
}

function button(label, fn, cls) {
    const b = document.createElement('button');
    b.type = 'button';
    b.textContent = label;
    b.onclick = fn;
    if (cls) b.className = cls;
    return b;
}

function frag(...nodes) {
    const f = document.createDocumentFragment();
    f.append(...nodes.filter(Boolean));
    return f;
}

const fix = (n, d) => typeof n === 'number' ? n.toFixed(d) : '-';
const date = ms => ms > 0 ? new Date(ms).toLocaleString() : '-';
const yes = b => b ? 'yes' : 'no';

function duration(s) {
    s = Math.floor(s || 0);
    const d = Math.floor(s / 86400), h = Math.floor(s % 86400 / 3600), m = Math.floor(s % 3600 / 60);
    return (d ? d + 'd ' : '') + h + 'h ' + m + 'm ' + s % 60 + 's';
}

const size = b => b < 1024 ? b + ' B' : b < 1048576 ? (b / 1024).toFixed(1) + ' KiB' : (b / 1048576).toFixed(1) + ' MiB';

// ---- Screens ----

function show(screen) {
    clearInterval(metricsTimer);
    if (screen !== 'app') stopWs();
    ['login', 'change', 'app'].forEach(id => { $(id).hidden = id !== screen; });
}

function showLogin(text) {
    sessionStorage.removeItem(TOKEN_KEY);
    show('login');
    msg('loginMsg', text);
    $('loginPass').value = '';
    $('loginPass').focus();
}

function showChange() {
    show('change');
    msg('changeMsg', '');
    $('newPass').value = '';
    $('newPass').focus();
}

function showApp() {
    show('app');
    const t = location.hash.slice(1);
    openTab(TABS.includes(t) ? t : 'overview');
}

function openTab(name) {
    history.replaceState(null, '', '#' + name);
    document.querySelectorAll('nav [data-tab]').forEach(b => b.classList.toggle('on', b.dataset.tab === name));
    document.querySelectorAll('.tab').forEach(s => { s.hidden = s.id !== name; });
    clearInterval(metricsTimer);
    if (name === 'overview') {
        loadMetrics();
        metricsTimer = setInterval(loadMetrics, 3000);
    }
    if (name === 'console') connectConsole();
    if (name === 'files') listFiles(filePath);
    if (name === 'plugins') {
        loadMods();
        if (!$('searchList').children.length) searchMods();
    }
    if (name === 'players') loadPlayers();
}

async function logout() {
    try { await api('POST', '/api/auth/logout'); } catch (e) { /* the screen changes anyway */ }
    showLogin();
}

$('loginForm').onsubmit = async e => {
    e.preventDefault();
    msg('loginMsg', '');
    try {
        const r = await api('POST', '/api/auth/login', form({ password: $('loginPass').value }));
        sessionStorage.setItem(TOKEN_KEY, r.token);
        $('loginPass').value = '';
        if (r.requiresPasswordChange) showChange();
        else showApp();
    } catch (err) {
        msg('loginMsg', err.message);
    }
};

$('changeForm').onsubmit = async e => {
    e.preventDefault();
    try {
        const r = await api('POST', '/api/auth/change-password', form({ newPassword: $('newPass').value }));
        sessionStorage.setItem(TOKEN_KEY, r.token);
        $('newPass').value = '';
        showApp();
    } catch (err) {
        if (err.status === 401) showLogin('Session expired, log in again.');
        else msg('changeMsg', err.message);
    }
};

$('logout').onclick = logout;
$('changeLogout').onclick = logout;
document.querySelectorAll('nav [data-tab]').forEach(b => { b.onclick = () => openTab(b.dataset.tab); });

// ---- Overview ----

async function loadMetrics() {
    try {
        const m = await api('GET', '/api/metrics');
        kv('metrics', [
            ['TPS (1m / 5m / 15m)', [m.tps1m, m.tps5m, m.tps15m].map(n => fix(n, 2)).join(' / ')],
            ['Players', m.players + ' / ' + m.maxPlayers],
            ['RAM', m.ramUsed + ' / ' + m.ramTotal + ' MiB (' + fix(m.ramPercent, 1) + '%)'],
            ['CPU', fix(m.cpuLoad, 1) + '%'],
            ['Uptime', duration(m.uptimeSeconds)],
            ['Software', m.softwareName + ' ' + m.softwareVersion],
            ['Minecraft', m.minecraftVersion],
            ['Port', m.serverPort]
        ]);
        msg('metricsMsg', 'Updated ' + new Date().toLocaleTimeString(), true);
    } catch (e) {
        msg('metricsMsg', e.message);
    }
}

// ---- Console ----

const consoleState = text => { $('consoleState').textContent = text; };

function appendLine(line) {
    const out = $('consoleOut');
    const atEnd = out.scrollTop + out.clientHeight >= out.scrollHeight - 20;
    out.append(line + '\n');
    while (out.childNodes.length > 1000) out.firstChild.remove();
    if (atEnd) out.scrollTop = out.scrollHeight;
}

function connectConsole() {
    if (ws) return;
    const token = sessionStorage.getItem(TOKEN_KEY);
    if (!token) return consoleState('(no token in this tab: log in again)');
    $('consoleOut').textContent = '';
    const proto = location.protocol === 'https:' ? 'wss:' : 'ws:';
    const s = new WebSocket(proto + '//' + location.host + '/api/console/stream?token='
        + encodeURIComponent(token) + '&history=1');
    ws = s;
    consoleState('(connecting)');
    s.onopen = () => { if (ws === s) consoleState('(connected)'); };
    s.onmessage = ev => appendLine(ev.data);
    s.onclose = ev => {
        if (ws !== s) return;
        ws = null;
        consoleState(ev.code === 1008 ? '(refused: log out and log in again)' : '(disconnected, code ' + ev.code + ')');
    };
}

function stopWs() {
    const s = ws;
    ws = null;
    if (s) s.close();
}

$('cmdForm').onsubmit = e => {
    e.preventDefault();
    const line = $('cmd').value.trim();
    if (!line) return;
    if (!ws || ws.readyState !== 1) return consoleState('(not connected)');
    // Console commands take no leading slash.
    ws.send(line.replace(/^\//, ''));
    appendLine('> ' + line);
    $('cmd').value = '';
};

$('reconnect').onclick = () => { stopWs(); connectConsole(); };

// ---- Files ----

const join = (dir, name) => dir ? dir + '/' + name : name;
const parent = p => p.slice(0, Math.max(0, p.lastIndexOf('/')));

async function listFiles(path) {
    msg('filesMsg', '');
    try {
        const list = await api('GET', '/api/files/list?path=' + encodeURIComponent(path));
        filePath = path;
        $('filePath').textContent = '/' + path;
        $('fileUp').disabled = !path;
        list.sort((a, b) => (b.isDirectory - a.isDirectory) || a.name.localeCompare(b.name));
        fill($('fileList'), 3, list, f => {
            const full = join(path, f.name);
            return [button(f.name + (f.isDirectory ? '/' : ''), () => f.isDirectory ? listFiles(full) : openFile(full), 'link'),
                f.isDirectory ? '' : size(f.size), date(f.lastModified)];
        }, 'Empty folder');
    } catch (e) {
        msg('filesMsg', e.message);
    }
}

async function openFile(path) {
    msg('filesMsg', '');
    try {
        $('editText').value = await api('GET', '/api/files/content?path=' + encodeURIComponent(path), undefined, true);
        editing = path;
        $('editPath').textContent = path;
        msg('editMsg', '');
        $('editor').hidden = false;
        $('editor').scrollIntoView();
    } catch (e) {
        msg('filesMsg', path + ': ' + e.message);
    }
}

$('fileUp').onclick = () => listFiles(parent(filePath));
$('fileRefresh').onclick = () => listFiles(filePath);
$('fileClose').onclick = () => { editing = null; $('editor').hidden = true; };
$('fileSave').onclick = async () => {
    msg('editMsg', 'Saving...', true);
    try {
        await api('POST', '/api/files/content?path=' + encodeURIComponent(editing), $('editText').value);
        msg('editMsg', 'Saved ' + new Date().toLocaleTimeString(), true);
        listFiles(filePath);
    } catch (e) {
        msg('editMsg', e.message);
    }
};

// ---- Plug-ins ----

async function loadMods() {
    const tb = $('modList');
    loading(tb, 5);
    try {
        fill(tb, 5, await api('GET', '/api/mods/list'), r => {
            const m = r.modrinth || {};
            const acts = frag(
                m.updateAvailable && m.latestVersionId
                    ? button('Update', () => install(m.projectId, m.latestVersionId, r.fileName, 'modsMsg')) : null,
                button('Uninstall', () => uninstall(r.fileName)));
            const latest = m.latestVersion ? m.latestVersion + (m.title ? ' (' + m.title + ')' : '') : '-';
            return [r.pluginName, r.pluginVersion, r.fileName, latest, acts];
        }, 'No plug-in jars');
    } catch (e) {
        tb.textContent = '';
        msg('modsMsg', e.message);
    }
}

async function install(projectId, versionId, replaceFileName, msgId) {
    msg(msgId, 'Installing...', true);
    const body = { projectId, versionId };
    if (replaceFileName) body.replaceFileName = replaceFileName;
    try {
        const r = await api('POST', '/api/mods/install', body);
        const restart = r.restartRequired && r.status !== 'already-installed' ? ' Restart the server to load it.' : '';
        msg(msgId, r.message + (r.fileName ? ' (' + r.fileName + ').' : '.') + restart, true);
        loadMods();
    } catch (e) {
        msg(msgId, e.message);
    }
}

async function uninstall(name) {
    if (!confirm('Delete plugins/' + name + '?')) return;
    try {
        await api('POST', '/api/mods/uninstall', form({ name }));
        msg('modsMsg', 'Removed ' + name + '. Restart the server to unload it.', true);
        loadMods();
    } catch (e) {
        msg('modsMsg', e.message);
    }
}

async function searchMods() {
    const q = $('searchQ').value.trim();
    const tb = $('searchList');
    loading(tb, 4);
    msg('searchMsg', '');
    try {
        const data = await api('GET', q ? '/api/mods/search?q=' + encodeURIComponent(q) : '/api/mods/top');
        // Modrinth's own errors pass through with status 200.
        if (!data || !Array.isArray(data.hits)) {
            throw new Error((data && (data.description || data.error)) || 'Unexpected answer from Modrinth');
        }
        fill(tb, 4, data.hits, h => [h.title, h.description,
            (h.downloads || 0).toLocaleString(),
            button('Versions', () => loadVersions(h.project_id, h.title))], 'No results');
    } catch (e) {
        tb.textContent = '';
        msg('searchMsg', e.message);
    }
}

async function loadVersions(id, title) {
    $('versions').hidden = false;
    $('versionsOf').textContent = title;
    msg('installMsg', '');
    const tb = $('versionList');
    loading(tb, 5);
    $('versions').scrollIntoView();
    try {
        const data = await api('GET', '/api/mods/project/' + encodeURIComponent(id) + '/versions');
        fill(tb, 5, data.items, v => [v.versionNumber, v.name, (v.published || '').slice(0, 10), v.fileName,
            button('Install', () => install(id, v.id, null, 'installMsg'))], 'No version for this server version');
    } catch (e) {
        tb.textContent = '';
        msg('installMsg', e.message);
    }
}

$('modsRefresh').onclick = loadMods;
$('searchForm').onsubmit = e => { e.preventDefault(); searchMods(); };

// ---- Players ----

function loadPlayers() {
    msg('playersMsg', '');
    loadOnline();
    loadAll();
    loadIpBans();
}

async function loadOnline() {
    try {
        fill($('onlineList'), 5, await api('GET', '/api/players/list'), p => [p.name, p.ping + ' ms', p.ip,
            duration(p.sessionSeconds), frag(button('Details', () => details(p.uuid)), button('Kick', () => kick(p.name)))],
            'Nobody online');
    } catch (e) {
        msg('playersMsg', e.message);
    }
}

async function kick(name) {
    try {
        await api('POST', '/api/players/kick', form({ player: name }));
        loadPlayers();
        msg('playersMsg', 'Kicked ' + name, true);
    } catch (e) {
        msg('playersMsg', e.message);
    }
}

// keep: refresh only, leaving the action form as typed.
async function details(id, keep) {
    try {
        const d = await api('GET', '/api/players/details/' + encodeURIComponent(id));
        detailId = d.uuid;
        kv('detailRows', [
            ['Name', d.name], ['UUID', d.uuid], ['Online', yes(d.online)], ['IP', d.ip],
            ['Ping', d.ping >= 0 ? d.ping + ' ms' : '-'], ['Operator', yes(d.op)], ['Banned', yes(d.banned)],
            ['Whitelisted', yes(d.whitelisted)], ['First played', date(d.firstPlayed)],
            ['Last played', date(d.lastPlayed)], ['Session', duration(d.sessionSeconds)]
        ]);
        $('details').hidden = false;
        if (keep) return;
        $('actPlayer').value = d.name !== 'Unknown' ? d.name : d.uuid;
        $('actionForm').scrollIntoView();
    } catch (e) {
        msg('actionMsg', e.message);
    }
}

$('actionForm').onsubmit = async e => {
    e.preventDefault();
    const player = $('actPlayer').value.trim();
    const action = $('actAction').value;
    msg('actionMsg', 'Running...', true);
    try {
        await api('POST', '/api/players/action', form({ player, action, reason: $('actReason').value.trim() }));
        msg('actionMsg', action + ' ' + player + ': done', true);
        loadPlayers();
        if (!$('details').hidden && detailId) details(detailId, true);
    } catch (err) {
        msg('actionMsg', action + ' ' + player + ': ' + err.message);
    }
};

async function loadAll() {
    const q = form({ page, limit: 50, filter: $('allFilter').value, q: $('allQ').value.trim() });
    try {
        const d = await api('GET', '/api/players/all?' + q);
        fill($('allList'), 5, d.items, p => [p.name, p.uuid,
            ['online', 'op', 'banned', 'whitelisted'].filter(k => p[k]).join(', '),
            p.online ? 'now' : date(p.lastPlayed), button('Details', () => details(p.uuid))], 'No players');
        page = d.page;
        $('pageInfo').textContent = 'Page ' + d.page + ' of ' + Math.max(1, Math.ceil(d.total / d.limit))
            + ' (' + d.total + ' players)';
        $('prevPage').disabled = !d.hasPrev;
        $('nextPage').disabled = !d.hasNext;
    } catch (e) {
        msg('playersMsg', e.message);
    }
}

async function loadIpBans() {
    try {
        fill($('ipBans'), 4, await api('GET', '/api/players/ip-bans'),
            b => [b.ip, b.reason, b.source, date(b.created)], 'No IP bans');
    } catch (e) {
        msg('playersMsg', e.message);
    }
}

function goPage(p, e) {
    if (e) e.preventDefault();
    page = Math.max(1, p);
    loadAll();
}

$('playersRefresh').onclick = loadPlayers;
$('allForm').onsubmit = e => goPage(1, e);
$('allFilter').onchange = () => goPage(1);
$('prevPage').onclick = () => goPage(page - 1);
$('nextPage').onclick = () => goPage(page + 1);

// ---- Start: the verify route decides which screen shows ----

(async () => {
    try {
        const r = await api('GET', '/api/auth/verify');
        if (r.requiresPasswordChange) showChange();
        else showApp();
    } catch (e) {
        showLogin(e.status === 401 ? '' : e.message);
    }
})();
