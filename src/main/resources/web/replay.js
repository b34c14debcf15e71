// Plays back an anticheat incident from its evidence bundle: a top view of the player's path, the
// blocks around them and the entities they engaged, moved through with a timeline slider.

/** The bundle's JSON, from a response carrying it gzipped. */
async function unzipJson(response) {
  return new Response(response.body.pipeThrough(new DecompressionStream('gzip'))).json();
}

/** The text, safe to put in HTML. */
const esc = s => String(s ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';');

function arbiterReplay(b, el) {
  const frames = b.frames || [], trails = Object.values(b.targets || {}), start = frames.length ? frames[0].atMillis : b.startedAt;
  const names = ['ground', 'ground known', 'teleport', 'sprinting', 'sneaking', 'gliding', 'flying', 'in water', 'in lava',
    'climbing', 'using item', 'in vehicle', 'riptiding', 'swung'];
  const peaks = Object.values(b.peaks || {});
  el.innerHTML = `<h3>${esc(b.name)} · ${esc(peaks.map(p => p.checkName).join(', '))} · ${new Date(b.startedAt).toLocaleString()}</h3>` +
    `<canvas width="600" height="600" style="border:1px solid #999"></canvas><br>` +
    `<input type="range" min="0" max="${Math.max(frames.length - 1, 0)}" value="0" style="width:600px"> <button>Play</button><pre></pre>` +
    peaks.map(p => `<p><b>${esc(p.checkName)}</b> confidence ${p.confidence?.toFixed(2)} (needs ${p.required?.toFixed(2)}), ` +
      `streak ${p.streak}: ${esc(p.explanation)}</p>`).join('') +
    `<p>Ping ${Math.round(b.rttMillis ?? 0)} ms, jitter ${Math.round(b.jitterMillis ?? 0)} ms, server ${(b.tps ?? 20).toFixed(1)} TPS, ` +
    `${b.bedrock ? 'Bedrock' : 'Java'} (${esc(b.inputMode)}), action ${esc(b.action)}</p>` +
    (b.snapshot ? `<p>Health ${b.snapshot.health}, food ${b.snapshot.food}, ${esc(b.snapshot.gameMode)}. Carrying: ` +
      esc((b.snapshot.inventory || []).map(i => i.amount + ' ' + i.type).join(', ')) + '</p>' : '');
  const [canvas, slider, play, info] = ['canvas', 'input', 'button', 'pre'].map(t => el.querySelector(t));
  // Twenty pixels a block, centred on the player.
  const g = canvas.getContext('2d'), scale = 20;
  let at;

  function draw(i) {
    const f = frames[i];
    g.clearRect(0, 0, 600, 600);
    if (!f) return void (info.textContent = 'This incident has no recorded movement.');
    at = (x, z) => [300 + (x - f.x) * scale, 300 + (z - f.z) * scale];
    const feet = Math.floor(f.y);
    for (const [x, y, z, shape] of b.cells || []) {
      if (y < feet - 1 || y > feet + 1 || !(b.palette?.[shape] || []).length) continue;
      g.fillStyle = y < feet ? '#ddd' : '#777';
      g.fillRect(...at(x, z), scale, scale);
    }
    g.strokeStyle = '#39f';
    g.beginPath();
    frames.forEach((p, n) => g[n ? 'lineTo' : 'moveTo'](...at(p.x, p.z)));
    g.stroke();
    for (const t of trails) {
      const s = t.trail.filter(p => p.atMillis <= f.atMillis).pop();
      if (!s) continue;
      g.fillStyle = '#f90';
      g.beginPath(); g.arc(...at(s.x, s.z), 5, 0, 7); g.fill();
      g.fillText(t.name || 'entity ' + t.entityId, ...at(s.x + 0.5, s.z));
    }
    const [px, pz] = at(f.x, f.z);
    g.fillStyle = f.attackTargetId >= 0 ? '#c00' : '#000';
    g.beginPath(); g.arc(px, pz, 6, 0, 7); g.fill();
    g.beginPath(); g.moveTo(px, pz);
    g.lineTo(px - Math.sin(f.yaw * Math.PI / 180) * 20, pz + Math.cos(f.yaw * Math.PI / 180) * 20); g.stroke();
    const flagged = (b.flags || []).filter(x => Math.abs(x.atMillis - f.atMillis) < 500);
    info.textContent = `+${((f.atMillis - start) / 1000).toFixed(2)} s  x ${f.x.toFixed(2)} y ${f.y.toFixed(2)} z ${f.z.toFixed(2)}` +
      `  yaw ${f.yaw.toFixed(1)} pitch ${f.pitch.toFixed(1)}\noff by ${(f.offsetBlocks ?? 0).toFixed(3)} of ${(f.toleranceBlocks ?? 0).toFixed(3)} blocks` +
      `  ping ${f.rttMillis} ms  ${f.airTicks} ticks in the air\n${names.filter((_, n) => f.flags & (1 << n)).join(', ')}` +
      (f.attackTargetId >= 0 ? `\nattacked entity ${f.attackTargetId}` : '') +
      flagged.map(x => `\nflagged ${x.checkId} at ${x.confidence.toFixed(2)}${x.announced ? ' (announced)' : ''}`).join('');
  }
  let timer;
  slider.oninput = () => draw(+slider.value);
  play.onclick = () => {
    clearInterval(timer);
    timer = setInterval(() => +slider.value < frames.length - 1 ? draw(++slider.value) : clearInterval(timer), 50);
  };
  draw(0);
}

// The public replay page: the incident behind the link's token.
if (location.pathname === '/replay') {
  fetch('/api/replay?r=' + encodeURIComponent(new URLSearchParams(location.search).get('r') || ''))
    .then(r => r.ok ? unzipJson(r) : Promise.reject())
    .then(b => arbiterReplay(b, document.getElementById('replay')))
    .catch(() => document.getElementById('replay').textContent = 'This replay link is unknown or no longer available.');
}
