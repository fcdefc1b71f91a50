// Stand-in for the Cardionet app's server: one Node process that serves the REST API (express 4),
// socket.io 1.7 (the protocol of the app's com.github.nkzawa client 0.6.0) and the Google
// directions call of MapActivity on one port. Data comes from seed.json into memory; each answer is
// computed from it and the request, and the calls that change something change it.
// Start: node server.js [port]  (port from argv or PORT; 0 or none = a free port). Prints "LISTENING <port>".
'use strict';
const fs = require('fs'), path = require('path'), http = require('http'), crypto = require('crypto');
const express = require('express'), multer = require('multer'), socketio = require('socket.io');

const START = Date.now(), now = () => new Date().toISOString();
// Seed times given as negative numbers are seconds before the server started.
const db = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'), (k, v) =>
  typeof v === 'number' && v < 0 && /^(started|acquiredon|sentToAtlasAt|timestamp|referredon)$/.test(k)
    ? new Date(START + v * 1000).toISOString() : v);
const sessions = {}, files = {};
const maxId = (l, k) => l.reduce((m, x) => Math.max(m, x[k]), 0);
let nextActivity = maxId(db.cases.flatMap(c => c.activity), 'activityid') + 1, nextCase = maxId(db.cases, 'caseid') + 1, nextFile = 1;
let io;
db.cases.forEach(c => c.activity.forEach(a => { a.caseid = c.caseid; }));

const byId = (l, k, id) => l.find(x => String(x[k]) === String(id));
const user = id => byId(db.users, 'userid', id), center = id => byId(db.centers, 'centerid', id) || {};
const name = u => u ? `${u.title} ${u.firstname} ${u.lastname}` : undefined;
const part = (c, uid) => c.participants.find(p => p.userid == uid);
const isCoord = (u, cid) => u.coordinator.includes(+cid);
const canManage = (c, u) => c.originuserid == u.userid || !!(part(c, u.userid) && isCoord(u, part(c, u.userid).centerid));
const list = s => s == null || s === '' ? null : [].concat(s).join(',').replace(/[[\]"\s]/g, '').split(',').filter(Boolean);
const has = (v, q) => !q || String(v || '').toLowerCase().includes(String(q).toLowerCase());
const page = (l, q) => l.slice(+q.offset || 0, (+q.offset || 0) + (+q.limit || 30));
const fail = (statusCode, errorCode, message, extra) => { throw Object.assign(new Error(message), { body: { message, errorCode, statusCode, ...extra } }); };
const km = (a, b) => { const r = Math.PI / 180, h = Math.sin((b[0] - a[0]) * r / 2) ** 2 + Math.cos(a[0] * r) * Math.cos(b[0] * r) * Math.sin((b[1] - a[1]) * r / 2) ** 2; return 12742 * Math.asin(Math.sqrt(h)); };
const distText = m => m < 1000 ? `${m} m` : `${(m / 1000).toFixed(1)} km`;
const durText = s => { const t = Math.max(1, Math.round(s / 60)), h = Math.floor(t / 60), m = t % 60;
  return [h && `${h} hour${h > 1 ? 's' : ''}`, (m || !h) && `${m} min${m > 1 ? 's' : ''}`].filter(Boolean).join(' '); };
const latLng = c => [+c.latitude, +c.longitude];
const trip = (a, b, speed = 40) => { const m = Math.round(km(a, b) * 1000); return { m, s: Math.round(m / 1000 / speed * 3600) }; };

// Output shapes: what the app's beans read.
const locOut = l => ({ ...l, username: name(user(l.userid)) });
const actOut = a => ({ ...a, username: name(user(a.userid)), deliverystatus: true });
const partOut = p => { const u = user(p.userid), c = center(p.centerid);
  return { userid: u.userid, centerid: p.centerid, centername: c.centername, title: u.title, firstname: u.firstname, lastname: u.lastname,
    designation: u.designation, userPhoneNumber: u.mobile, participationstatus: p.participationstatus,
    iscoordinator: isCoord(u, p.centerid) ? 1 : 0, centerLocation: { latitude: c.latitude, longitude: c.longitude } }; };
const caseOut = (c, me) => {
  const last = c.activity[c.activity.length - 1] || {}, o = center(c.origincenterid), ecg = byId(db.ecgs, 'ecgid', c.ecgid);
  return { ...c, activity: undefined, teams: undefined, lastRead: undefined, referred: undefined,
    centername: center(c.centerid).centername, origincentername: o.centername, centerLocation: { latitude: o.latitude, longitude: o.longitude },
    ecgstatus: ecg && ecg.status, participationstatus: (part(c, me.userid) || {}).participationstatus,
    unreadmessage: c.activity.filter(a => a.activityid > (c.lastRead[me.userid] || 0) && a.userid != me.userid).length,
    lastactivity: { message: last.message }, lastactivitytime: last.timestamp, lastactivityEventName: last.eventName,
    lastactivityusername: name(user(last.userid)), lastActivityAdditionalData: last.additionalData,
    referredcenters: c.referred.map(r => ({ centername: center(r.centerid).centername, referredon: r.referredon })),
    participants: c.participants.map(partOut), locations: c.locations.map(locOut) };
};
const ecgOut = e => { const c = byId(db.cases, 'caseid', e.caseid), ce = center(e.centerid);
  return { ...e, centername: ce.centername, casestatus: c && c.status, prioritisationPreference: ce.prioritisationPreference }; };
const liveLoc = c => [JSON.stringify({ caseid: c.caseid, livetrackinglocation: JSON.stringify(c.locations.map(locOut)) })];

// Every new activity is stored and sent to the case's room; the socket event is the type, "event" going as "chat".
const addAct = (c, u, type, x) => {
  const a = { activityid: nextActivity++, caseid: c.caseid, type, userid: u.userid, timestamp: now(), ...x };
  c.activity.push(a);
  io.to('case' + c.caseid).emit(type === 'event' ? 'chat' : type, actOut(a));
  return a;
};

const lastTime = c => (c.activity[c.activity.length - 1] || {}).timestamp || c.started;
const visibleCases = me => db.cases.filter(c => part(c, me.userid));
const filterCases = (me, q) => visibleCases(me).filter(c =>
  (!q.startdate || c.started >= q.startdate) && (!q.enddate || c.started <= q.enddate) && (!q.severity || c.severity === q.severity) &&
  (!list(q.tags) || list(q.tags).some(t => (c.tags || []).includes(t))) &&
  (!list(q.userParticipationStatus) || list(q.userParticipationStatus).includes(part(c, me.userid).participationstatus)) &&
  has(c.patientname, q.patientName) && has(c.mobile, q.patientId))
  .sort((a, b) => lastTime(b) > lastTime(a) ? 1 : -1);
const visibleEcgs = me => db.ecgs.filter(e => me.centers.includes(e.centerid) || me.centers.includes(center(e.centerid).hub));
const filterEcgs = (me, q) => visibleEcgs(me).filter(e =>
  (!q.startdate || e.acquiredon >= q.startdate) && (!q.enddate || e.acquiredon <= q.enddate) && (!q.status || e.status === q.status) &&
  (!list(q.tags) || list(q.tags).some(t => (e.tags || []).includes(t))) &&
  (!list(q.centerid) || list(q.centerid).some(id => id == e.centerid || id == center(e.centerid).hub)) &&
  has(e.patientName, q.patientName) && has(e.patientid, q.patientId))
  .sort((a, b) => b.acquiredon > a.acquiredon ? 1 : -1);
const ecg = (me, id) => visibleEcgs(me).find(e => e.ecgid == id) || fail(404, undefined, 'ECG not found');
const theCase = (me, id) => { const c = byId(db.cases, 'caseid', id) || fail(404, undefined, 'Case not found');
  return part(c, me.userid) ? c : fail(403, 'FORBIDDEN_USER_CASE', 'You are not a participant of this case'); };
const openCase = c => c.status === 'Closed' ? fail(400, undefined, 'The case is closed') : c;
const json = (s, code, what) => { if (!s) fail(400, code, `${what} is required`);
  try { return typeof s === 'string' ? JSON.parse(s) : s; } catch (e) { return fail(400, code, `${what} is not valid JSON`); } };

const app = express(), ok = (res, response) => res.json({ response });
// Absolute URLs for the image fields, from the address the app used.
app.use((req, res, next) => { const base = `${req.protocol}://${req.get('host')}`;
  res.json = o => res.type('json').send(JSON.stringify(o, (k, v) => typeof v === 'string' && /url$/i.test(k) && v[0] === '/' ? base + v : v));
  next(); });
app.use('/images', express.static(path.join(__dirname, 'images')));
app.get('/files/:n', (req, res) => files[req.params.n] ? res.type(files[req.params.n].type).send(files[req.params.n].buf) : res.sendStatus(404));
app.use(express.urlencoded({ extended: false }), express.json());

app.get('/maps/api/directions/json', (req, res) => {
  const [a, b] = [req.query.origin, req.query.destination].map(s => String(s || '').split(',').map(Number));
  if ([a, b].some(p => p.length !== 2 || p.some(isNaN))) return res.json({ status: 'INVALID_REQUEST', routes: [] });
  const pts = [a, [a[0], b[1]], b], speed = { walking: 5, bicycling: 15 }[req.query.mode] || 40;
  const m = Math.round((km(pts[0], pts[1]) + km(pts[1], pts[2])) * 1000), s = Math.round(m / 1000 / speed * 3600);
  let enc = '', prev = [0, 0];
  for (const p of pts) p.map(x => Math.round(x * 1e5)).forEach((v, i) => {
    let d = v - prev[i]; prev[i] = v; d = d < 0 ? ~(d << 1) : d << 1;
    for (; d >= 0x20; d >>= 5) enc += String.fromCharCode((0x20 | (d & 0x1f)) + 63);
    enc += String.fromCharCode(d + 63); });
  res.json({ status: 'OK', routes: [{ summary: 'Stand-in route', overview_polyline: { points: enc }, legs: [{
    distance: { text: distText(m), value: m }, duration: { text: durText(s), value: s },
    start_location: { lat: a[0], lng: a[1] }, end_location: { lat: b[0], lng: b[1] } }] }] });
});

app.post('/login', (req, res) => {
  const { email, password } = req.body, max = db.maxLoginAttempts;
  if (!email || !password) fail(400, 'MISSING_EMAIL_PASSWORD', 'Email and password are required');
  const u = db.users.find(x => x.email.toLowerCase() === String(email).toLowerCase()) || fail(400, 'INVALID_EMAIL_PASSWORD', 'Invalid email or password');
  if (u.failed >= max) fail(429, 'ACCOUNT_BLOCKED', 'Account Blocked');
  if (u.password !== password) {
    u.failed = (u.failed || 0) + 1;
    if (u.failed >= max) fail(429, 'ACCOUNT_BLOCKED', 'Account Blocked');
    fail(400, 'INVALID_PASSWORD', 'Invalid credentials', { remainingAttempts: max - u.failed });
  }
  u.failed = 0;
  const token = crypto.randomBytes(16).toString('hex');
  sessions[token] = u.userid;
  res.json({ userid: u.userid, token, email: u.email, title: u.title, firstname: u.firstname, lastname: u.lastname, mobile: u.mobile });
});
app.post('/login/user/forgot/password', (req, res) => {
  const email = req.body.email || fail(400, 'MISSING_EMAIL', 'Email is required');
  db.users.find(x => x.email.toLowerCase() === email.toLowerCase()) || fail(400, 'INVALID_EMAIL', 'No account has this email');
  ok(res, `A link to reset your password has been sent to ${email}`);
});

// Everything below needs the token header (@string/text_token_header_key).
app.use((req, res, next) => {
  const t = req.get('token') || fail(401, 'TOKEN_MISSING', 'Token is missing');
  req.me = user(sessions[t]) || fail(401, 'UNAUTHORIZED', 'Unauthorized access');
  next();
});
app.get('/logout', (req, res) => { delete sessions[req.get('token')]; ok(res, 'Logged out successfully'); });
app.post('/fcm', (req, res) => {
  const { notificationId, os, provider } = req.body;
  if (!notificationId || !os) fail(400, 'MISSING_NOTIFICATIONID_OS', 'notificationId and os are required');
  req.me.push = { notificationId, os, provider };
  ok(res, 'Notification token saved');
});

app.get('/users/centers', (req, res) => {
  const q = req.query, me = req.me;
  res.json({ centers: 'keyword' in q
    ? page(db.centers.filter(c => c.hub === c.centerid && has(c.centername, q.keyword)), q).map(c => ({ centerid: c.centerid, centername: c.centername }))
    : me.centers.map(id => ({ centerid: id, centername: center(id).centername, iscoordinator: isCoord(me, id) ? 1 : 0, userid: me.userid })) });
});

app.get('/cases', (req, res) => res.json({ cases: page(filterCases(req.me, req.query), req.query).map(c => caseOut(c, req.me)) }));
app.post('/cases/live/tracking', (req, res) => {
  const me = req.me;
  res.json({ liveLocation: (list(req.body.caseids) || []).map(id => {
    const c = byId(db.cases, 'caseid', id), l = c && part(c, me.userid) && c.status !== 'Closed' && c.locations.find(x => x.userid == me.userid);
    return { caseid: +id, location: l ? locOut(l) : { userid: me.userid, livetracking: false } };
  }) });
});
app.get('/cases/:id', (req, res) => res.json(caseOut(theCase(req.me, req.params.id), req.me)));
app.post('/cases', (req, res) => {
  const me = req.me, b = json(req.body.case, 'MISSING_CASE_ID_CENTER_ID', 'case'), cid = +b.centerid || fail(400, 'MISSING_CENTERID', 'centerid is required');
  const e = b.ecgid ? ecg(me, b.ecgid) : null;
  // A case for an ECG that the user is shown may be started in that ECG's centre, a spoke of the user's hub.
  if (!me.centers.includes(cid) && !(e && e.centerid == cid)) fail(403, 'FORBIDDEN', 'You do not belong to this centre');
  if (b.age == null || !b.gender) fail(400, 'MISSING_AGE_GENDER', 'Age and gender are required');
  if (e && db.cases.some(c => c.ecgid == e.ecgid)) fail(400, 'DUPLICATE_CASE', 'A case already exists for this ECG');
  const hub = center(cid).hub, mine = me.centers.includes(cid) ? cid : hub, t = now();
  const c = { caseid: nextCase++, centerid: cid, origincenterid: cid, originuserid: me.userid, ecgid: b.ecgid || undefined,
    patientname: b.patientname, age: +b.age, gender: b.gender, mobile: b.mobile, severity: b.severity, tags: b.tags || [],
    vitals: b.vitals || {}, description: b.description, diagnosis: b.diagnosis || (e ? e.diagnosis : undefined), status: 'Open', started: t,
    referred: hub && hub !== cid ? [{ centerid: hub, referredon: t }] : [], teams: [], lastRead: {}, activity: [], locations: [],
    attachments: (b.attachments || []).filter(a => a.fullsizeurl || a.thumbnailurl),
    // The referred hub's coordinators come first: the maps take participants[0]'s centre as the destination.
    participants: db.users.filter(u => hub !== cid && isCoord(u, hub) && u.userid !== me.userid).map(u => ({ userid: u.userid, centerid: hub, participationstatus: 'PENDING' }))
      .concat({ userid: me.userid, centerid: mine, participationstatus: 'ACCEPTED' }) };
  db.cases.push(c);
  if (e) e.caseid = String(c.caseid);
  addAct(c, me, 'action', { eventName: 'CASE_STARTED', message: 'Case started' });
  res.json(caseOut(c, me));
});
app.put('/cases/:id/update', (req, res) => {
  const me = req.me, c = openCase(theCase(me, req.params.id)), b = json(req.body.case, undefined, 'case');
  if (!canManage(c, me)) fail(403, 'FORBIDDEN_USER_NOT_CASE_OWNER', 'Only the case owner or a coordinator can edit the case');
  if (b.age == null || !b.gender) fail(400, 'MISSING_AGE_GENDER', 'Age and gender are required');
  const sev = () => (c.tags || []).includes('CRITICAL') ? 'CRITICAL' : c.severity || 'NONE', old = sev();
  ['patientname', 'mobile', 'gender', 'severity', 'tags', 'vitals', 'description', 'diagnosis'].forEach(k => { if (b[k] !== undefined) c[k] = b[k]; });
  c.age = +b.age;
  if (sev() !== old) addAct(c, me, 'action', { eventName: 'CASE_SEVERITY_CHANGED', message: `Case severity has been changed from ${old} to ${sev()}` });
  addAct(c, me, 'action', { eventName: 'CASE_DETAIL_UPDATE', message: 'Case details updated' });
  ok(res, 'Case details updated');
});
app.put('/cases/:id/status/:s(accept|reject)', (req, res) => {
  const me = req.me, c = openCase(theCase(me, req.params.id)), p = part(c, me.userid), accept = req.params.s === 'accept';
  if (!accept && !req.body.reason) fail(400, 'MISSING_REASON', 'A reason is required');
  p.participationstatus = accept ? 'ACCEPTED' : 'REJECTED';
  if (!accept) p.reason = req.body.reason;
  addAct(c, me, 'action', accept ? { eventName: 'USER_JOINED', message: 'Joined the case', additionalData: { username: name(me) } }
    : { eventName: 'USER_REJECTED', message: req.body.reason });
  ok(res, accept ? 'Case accepted' : 'Case rejected');
});
app.put('/cases/:id/close', (req, res) => {
  const me = req.me, c = openCase(theCase(me, req.params.id)), { reason, ispatientarrived } = req.body;
  if (!reason) fail(400, 'MISSING_REASON', 'A reason is required');
  if (!canManage(c, me)) fail(403, 'FORBIDDEN_USER_NOT_COORIDINATOR', 'Only the case owner or a coordinator can close the case');
  Object.assign(c, { status: 'Closed', closereason: reason, ispatientarrived });
  c.locations.forEach(l => { l.livetracking = false; });
  addAct(c, me, 'action', { eventName: 'CASE_CLOSED', message: reason });
  ok(res, 'Case closed');
});

app.get('/cases/:id/attachments', (req, res) => res.json({ attachments: theCase(req.me, req.params.id).attachments }));
app.post('/attachments', multer({ limits: { fileSize: 20e6 } }).any(), (req, res) => {
  const f = (req.files || [])[0] || fail(400, 'MISSING_FILE', 'No file was attached');
  const n = `${nextFile++}${path.extname(f.originalname || '') || '.jpg'}`;
  files[n] = { type: f.mimetype, buf: f.buffer };
  res.json({ attachmentid: 'u' + n, fullsizeurl: '/files/' + n, thumbnailurl: '/files/' + n });
});
app.get('/attachments/ecg/:id', (req, res) => { const e = ecg(req.me, req.params.id);
  res.json({ attachmentid: 'ecg' + e.ecgid, fullsizeurl: e.imageurl, thumbnailurl: e.imageThumbnailUrl }); });

app.get('/cases/:id/participants', (req, res) => res.json({ participants: theCase(req.me, req.params.id).participants.map(partOut) }));
app.get('/centers/:cid/participants/available', (req, res) => {
  const me = req.me, cid = +req.params.cid, c = theCase(me, req.query.caseid || fail(400, 'MISSING_CASEID', 'caseid is required'));
  if (!me.centers.includes(cid)) fail(403, 'FORBIDDEN', 'You do not belong to this centre');
  const teamStatus = t => { if (!c.teams.includes(t.teamid)) return undefined;
    const s = t.members.map(id => (part(c, id) || {}).participationstatus);
    return s.includes('ACCEPTED') ? 'ACCEPTED' : s.every(x => x === 'REJECTED') ? 'REJECTED' : 'PENDING'; };
  res.json({
    internalmembers: db.users.filter(u => u.centers.includes(cid) && u.userid !== me.userid)
      .map(u => ({ ...partOut({ userid: u.userid, centerid: cid }), status: (part(c, u.userid) || {}).participationstatus })),
    externalteams: db.teams.filter(t => t.centerid !== cid).map(t => { const r = trip(latLng(center(cid)), latLng(center(t.centerid)));
      return { teamid: t.teamid, teamname: t.teamname, centerid: t.centerid, centername: center(t.centerid).centername,
        status: teamStatus(t), distance: distText(r.m), duration: durText(r.s) }; }) });
});
app.post('/cases/:id/participants', (req, res) => {
  const me = req.me, c = openCase(theCase(me, req.params.id)), { centerid, addeduserid, addedusercenterid, addteamid } = req.body;
  if (!centerid) fail(400, 'MISSING_CENTERID', 'centerid is required');
  if (addeduserid && addteamid) fail(400, 'INVALID_REQUEST_BOTH_TEAMID_USERID', 'Send either a user or a team');
  if (!addeduserid && !addteamid) fail(400, 'MISSING_USERID_TEAMID', 'A user or a team is required');
  if (!canManage(c, me)) fail(403, 'FORBIDDEN_USER_NOT_COORIDINATOR', 'Only the case owner or a coordinator can add participants');
  if (addeduserid) {
    const u = user(addeduserid) || fail(400, 'INVALID_PARTICIPANT_ID', 'No such user'), p = part(c, u.userid);
    if (!addedusercenterid) fail(400, 'MISSING_ADDED_CENTERID', 'addedusercenterid is required');
    if (p && p.participationstatus !== 'REJECTED') fail(400, 'DUPLICATE_CASE_PARTICIPANTS', 'Already a participant');
    if (p) p.participationstatus = 'ACCEPTED';
    else c.participants.push({ userid: u.userid, centerid: +addedusercenterid, participationstatus: 'ACCEPTED' });
    addAct(c, me, 'action', { eventName: 'USER_JOINED', message: 'Joined the case', additionalData: { username: name(u) } });
  } else {
    const t = byId(db.teams, 'teamid', addteamid) || fail(400, 'INVALID_TEAM_ID', 'No such team');
    if (c.teams.includes(t.teamid)) fail(400, 'DUPLICATE_CASE_PARTICIPANTS', 'The team is already invited');
    c.teams.push(t.teamid);
    t.members.filter(id => !part(c, id)).forEach(id => c.participants.push({ userid: id, centerid: t.centerid, participationstatus: 'PENDING' }));
    addAct(c, me, 'action', { eventName: 'TEAM_INVITATION', message: 'Team invited', additionalData: { teamName: t.teamname } });
  }
  ok(res, 'Participant added');
});
app.post('/cases/:id/remove/participant', (req, res) => {
  const me = req.me, c = theCase(me, req.params.id), id = req.body.participantUserId || fail(400, 'MISSING_PARTICIPANT_USERID', 'participantUserId is required');
  const p = part(c, id) || fail(400, 'INVALID_PARTICIPANT_ID', 'Not a participant of this case');
  if (p.userid === me.userid) {
    if (c.originuserid === me.userid) fail(403, 'FORBIDDEN_USER_CASE_OWNER', 'The case owner cannot leave the case');
  } else {
    if (p.userid === c.originuserid) fail(403, 'FORBIDDEN_USER_REMOVE_PARTICIPANT', 'The case owner cannot be removed');
    if (!canManage(c, me)) fail(403, 'FORBIDDEN_USER_NOT_COORIDINATOR', 'Only the case owner or a coordinator can remove participants');
    if (c.originuserid !== me.userid && !isCoord(me, p.centerid)) fail(403, 'FORBIDDEN_USER_PARTICIPANT_NOT_BELONG_TO_HIS_CENTER', 'You can remove only members of your centre');
  }
  c.participants.splice(c.participants.indexOf(p), 1);
  addAct(c, me, 'action', p.userid === me.userid ? { eventName: 'USER_LEFT', message: 'Left the case' }
    : { eventName: 'USER_REMOVED', message: 'Removed from the case', additionalData: { username: name(user(p.userid)) } });
  ok(res, p.userid === me.userid ? 'You have left the case' : 'Participant removed');
});

app.get('/cases/:id/activity', (req, res) => res.json({ activities: page(theCase(req.me, req.params.id).activity.slice().reverse(), req.query).map(actOut) }));
app.get('/cases/:id/location', (req, res) => res.json({ locations: theCase(req.me, req.params.id).locations.map(locOut) }));
const share = (c, me, l) => {
  let mine = c.locations.find(x => x.userid === me.userid);
  if (!mine && l.lat === undefined) return;
  Object.assign(mine || c.locations[c.locations.push({ userid: me.userid }) - 1], l);
  io.to('case' + c.caseid).emit('live_location', liveLoc(c));
};
app.put('/cases/:id/location', (req, res) => {
  const c = theCase(req.me, req.params.id), l = json(req.body.location, undefined, 'location');
  if (isNaN(parseFloat(l.lat)) || isNaN(parseFloat(l.lng))) fail(400, undefined, 'lat and lng are required');
  share(c, req.me, { lat: +l.lat, lng: +l.lng, livetracking: l.livetracking !== false, mapType: l.mapType || 'google' });
  ok(res, 'Location updated');
});
app.post('/cases/:id/location/remove', (req, res) => { share(theCase(req.me, req.params.id), req.me, { livetracking: false }); ok(res, 'Location sharing stopped'); });

app.get('/ecgs', (req, res) => res.json({ ecgs: page(filterEcgs(req.me, req.query), req.query).map(ecgOut) }));
app.get('/ecgs/:id', (req, res) => res.json(ecgOut(ecg(req.me, req.params.id))));
app.get('/ecgs/:id/prioritize', (req, res) => {
  const e = ecg(req.me, req.params.id), pref = center(e.centerid).prioritisationPreference || {};
  if (e.diagnosis) fail(422, undefined, 'This ECG has already been reported');
  if (e.isPrioritised === 1) fail(400, undefined, 'This ECG is already prioritised');
  if (pref.isEnabled && e.sentToAtlasAt && Date.parse(e.sentToAtlasAt) + pref.value * 1000 > Date.now()) fail(422, undefined, 'The ECG can be prioritised once its waiting time is over');
  e.isPrioritised = 1;
  res.json({ message: 'ECG prioritised', status: 200 });
});

app.post('/patients', (req, res) => {
  const b = req.body, f = b.filters || {}, key = { patientName: 'patientName', patientId: 'patientId' }[b.fieldToSearch] || fail(400, undefined, 'Choose what to search by');
  const q = { startdate: f.startDate, enddate: f.endDate, severity: f.severity, status: f.severity, tags: f.tags,
    userParticipationStatus: f.userParticipationStatus, centerid: f.centerId, [key]: b.keyword };
  const v = b.searchTab === 'cases' ? filterCases(req.me, q).map(c => key === 'patientId' ? c.mobile : c.patientname)
    : filterEcgs(req.me, q).map(e => key === 'patientId' ? e.patientid : e.patientName);
  res.json(page([...new Set(v.filter(Boolean))], b));
});

app.use((req, res) => fail(404, undefined, 'Not found'));
app.use((e, req, res, next) => res.status(e.body ? e.body.statusCode : e.status || 500).json(e.body || { message: e.message, statusCode: e.status || 500 }));

const server = http.createServer(app);
io = socketio(server);
io.on('connection', s => {
  const err = m => s.emit('on_error', m);
  // The app's buffered room joins reach the server before its register, which it sends on connect: they wait for it.
  const waiting = [], room = (id, then, quiet) => { const c = s.uid && byId(db.cases, 'caseid', id);
    if (!s.uid) return waiting.push(() => room(id, then, quiet));
    if (!c || !part(c, s.uid)) return quiet || err(`Not a participant of case ${id}`);
    s.join('case' + c.caseid); then && then(c); };
  const obj = v => { try { return typeof v === 'string' ? JSON.parse(v) : v; } catch (e) { return null; } };
  const post = (type, make) => d => room(d && d.caseid, c => { const x = make(d, c); x ? addAct(c, user(s.uid), x.type || type, x) : err(`Bad ${type} request`); });
  // A registered socket is in the room of every case of its user, so the case list hears them all.
  s.on('register', t => sessions[t] ? (s.uid = sessions[t], visibleCases(user(s.uid)).forEach(c => s.join('case' + c.caseid)),
    waiting.splice(0).forEach(f => f())) : err('Invalid token'));
  s.on('join_room', id => room(id));
  s.on('join_room_if_not_exist', id => s.rooms['case' + id] || room(id));
  s.on('leave_all_room', () => Object.keys(s.rooms).filter(r => r.startsWith('case')).forEach(r => s.leave(r)));
  s.on('chat', post('chat', d => d.message && { type: ['event', 'action'].includes(d.type) ? d.type : 'chat', message: String(d.message) }));
  s.on('action', post('action', d => d.medication && { message: String(d.medication) }));
  s.on('attachment', post('attachment', (d, c) => { const a = obj(d.attachment);
    return a && (a.fullsizeurl || a.thumbnailurl) && c.attachments.push(a) && { eventName: 'CASE_ATTACHMENT', attachment: a }; }));
  s.on('location', post('location', d => { const l = obj(d.location);
    return l && !isNaN(parseFloat(l.lat)) && !isNaN(parseFloat(l.lng)) &&
      { location: { lat: +l.lat, lng: +l.lng, userid: s.uid, username: name(user(s.uid)), livetracking: !!l.livetracking, mapType: l.mapType || 'google' } }; }));
  s.on('live_location', d => room(d && d.caseid, c => io.to('case' + c.caseid).emit('live_location', liveLoc(c))));
  // A last-read report changes nothing for a non-participant (one who has just left): it is ignored quietly.
  s.on('last_read_activity', d => room(d && d.caseid, c => { c.lastRead[s.uid] = maxId(c.activity, 'activityid'); }, true));
});
server.listen(+(process.argv[2] || process.env.PORT || 0), '127.0.0.1', () => console.log(`LISTENING ${server.address().port}`));
