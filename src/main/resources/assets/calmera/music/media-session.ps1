# MusicTracker's helper on Windows: follows the current Windows media session
# (GlobalSystemMediaTransportControlsSessionManager). Prints one JSON state line when the state
# changes and at least once a second; reads commands from stdin, one a line: prev, next,
# playpause, seek <seconds>. Ends when stdin ends.
$ErrorActionPreference = 'Stop'
Add-Type -AssemblyName System.Runtime.WindowsRuntime
$null = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager, Windows.Media.Control, ContentType = WindowsRuntime]
$null = [Windows.Storage.Streams.IRandomAccessStreamWithContentType, Windows.Storage.Streams, ContentType = WindowsRuntime]
$asTask = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {
    $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1'
} | Select-Object -First 1

# Waits for a WinRT async operation and returns its result.
function Await($operation, [Type]$type) {
    $task = $asTask.MakeGenericMethod($type).Invoke($null, @($operation))
    $null = $task.Wait(-1)
    $task.Result
}

# Copies the session's thumbnail to a temp file, alternating between two names so the file last
# announced is not rewritten while the mod may be reading it. '' when there is none.
function Save-Thumbnail($properties) {
    if ($null -eq $properties.Thumbnail) { return '' }
    $script:artSlot = 1 - $script:artSlot
    $path = Join-Path $env:TEMP "calmera-album-art-$($script:artSlot).img"
    $stream = Await ($properties.Thumbnail.OpenReadAsync()) ([Windows.Storage.Streams.IRandomAccessStreamWithContentType])
    $source = [System.IO.WindowsRuntimeStreamExtensions]::AsStreamForRead($stream)
    $target = [System.IO.File]::Create($path)
    try { $source.CopyTo($target) } finally { $target.Dispose(); $source.Dispose() }
    $path
}

$manager = Await ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager]::RequestAsync()) ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager])
$utf8 = New-Object System.Text.UTF8Encoding $false
$stdout = New-Object System.IO.StreamWriter([Console]::OpenStandardOutput(), $utf8)
$stdout.AutoFlush = $true
# Stdin is read in the background, so the loop below only picks up lines that have arrived.
$stdin = New-Object System.IO.StreamReader([Console]::OpenStandardInput(), $utf8)
$pending = $stdin.ReadLineAsync()
$artSlot = 0
$artKey = ''
$artPath = ''
$lastKey = ''
$lastPrint = [DateTime]::MinValue

while ($true) {
    $session = $manager.GetCurrentSession()
    while ($pending.IsCompleted) {
        if ($pending.IsFaulted -or $null -eq $pending.Result) { exit }
        $parts = $pending.Result.Trim() -split '\s+'
        $pending = $stdin.ReadLineAsync()
        $lastKey = ''
        try {
            switch ($parts[0]) {
                'prev' { $null = $session.TrySkipPreviousAsync() }
                'next' { $null = $session.TrySkipNextAsync() }
                'playpause' { $null = $session.TryTogglePlayPauseAsync() }
                'seek' { $null = $session.TryChangePlaybackPositionAsync([long]([double]$parts[1] * 10000000)) }
            }
        } catch { }
    }

    $state = [ordered]@{ active = $false; playing = $false; title = ''; artist = ''; status = 'stopped'; position = 0.0; duration = 0.0; albumArtPath = '' }
    try {
        if ($null -ne $session) {
            $properties = Await ($session.TryGetMediaPropertiesAsync()) ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionMediaProperties])
            $status = [string]$session.GetPlaybackInfo().PlaybackStatus
            $timeline = $session.GetTimelineProperties()
            $playing = $status -eq 'Playing'
            $duration = ($timeline.EndTime - $timeline.StartTime).TotalSeconds
            $position = $timeline.Position.TotalSeconds
            # Players update the timeline only now and then; while playing, the time since is added.
            if ($playing) { $position += ([DateTimeOffset]::Now - $timeline.LastUpdatedTime).TotalSeconds }
            if ($duration -gt 0) { $position = [Math]::Min($position, $duration) }
            $state.active = $playing -or $status -eq 'Paused' -or $status -eq 'Changing'
            $state.playing = $playing
            $state.status = if ($playing) { 'playing' } elseif ($state.active) { 'paused' } else { 'stopped' }
            $state.title = [string]$properties.Title
            $state.artist = [string]$properties.Artist
            $state.position = [Math]::Round([Math]::Max(0, $position), 3)
            $state.duration = [Math]::Round([Math]::Max(0, $duration), 3)
            # The thumbnail is copied once per track, or again while an earlier copy failed.
            $key = "$($state.title)|$($state.artist)"
            if ($key -ne $artKey -or ($artPath -eq '' -and $null -ne $properties.Thumbnail)) {
                $artKey = $key
                try { $artPath = Save-Thumbnail $properties } catch { $artPath = '' }
            }
            $state.albumArtPath = $artPath
        }
    } catch {
        $state.active = $false
        $state.playing = $false
        $state.status = 'stopped'
    }

    $printKey = "$($state.status)|$($state.title)|$($state.artist)|$($state.albumArtPath)"
    if ($printKey -ne $lastKey -or ([DateTime]::Now - $lastPrint).TotalMilliseconds -ge 1000) {
        $stdout.WriteLine(($state | ConvertTo-Json -Compress))
        $lastKey = $printKey
        $lastPrint = [DateTime]::Now
    }
    Start-Sleep -Milliseconds 200
}
