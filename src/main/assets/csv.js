// The backup format: CSV text under a header row "memo", one memo a row; a field holding a comma,
// a quote or a line break is quoted, with quotes doubled. The page and node's tests both load it.
(function (BackupCsv) {
    function field(text) {
        return /[",\r\n]/.test(text) ? '"' + text.replace(/"/g, '""') + '"' : text;
    }

    BackupCsv.toBackup = function (memos) {
        return ['memo'].concat(memos.map(field)).join('\n') + '\n';
    };

    // The memos of a backup text, or null when the text holds no memo in this format.
    BackupCsv.fromBackup = function (text) {
        var rows = [], row = [], cell = '', quoted = false;
        for (var i = 0; i < text.length; i++) {
            var c = text[i];
            if (quoted) {
                if (c === '"' && text[i + 1] === '"') { cell += '"'; i++; }
                else if (c === '"') quoted = false;
                else cell += c;
            } else if (c === '"') quoted = true;
            else if (c === ',') { row.push(cell); cell = ''; }
            else if (c === '\n' || c === '\r') {
                if (c === '\r' && text[i + 1] === '\n') i++;
                row.push(cell); rows.push(row); row = []; cell = '';
            } else cell += c;
        }
        if (cell || row.length) { row.push(cell); rows.push(row); }
        if (!rows.length || rows[0][0] !== 'memo') return null;
        var memos = rows.slice(1).map(function (r) { return r[0]; }).filter(function (memo) { return memo !== ''; });
        return memos.length ? memos : null;
    };
})(typeof module === 'object' ? module.exports : (window.BackupCsv = {}));
